package com.velnovio.android

import android.app.Application
import com.velnovio.android.di.AppComponent
import dagger.hilt.android.HiltAndroidApp

/** Hilt application entry point — required for apps using dependency injection. */
@HiltAndroidApp
class VelnoVioApp : Application() {
    /** The app's singleton graph, built on first use. */
    val component by lazy { AppComponent(this) }
}
