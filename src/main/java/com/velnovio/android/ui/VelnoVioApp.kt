package com.velnovio.android.ui

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.viewmodel.compose.viewModel
import com.velnovio.android.ui.pairing.PairingScreen

/** The app's root composable: the pairing screen, its view model built by the app's component. */
@Composable
fun VelnoVioApp() {
    val app = LocalContext.current.applicationContext as com.velnovio.android.VelnoVioApp
    MaterialTheme {
        Surface(modifier = Modifier.fillMaxSize()) {
            PairingScreen(viewModel = viewModel(factory = app.component.viewModelFactory))
        }
    }
}
