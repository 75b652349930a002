@file:JvmName("ComposableSingletonsPairingScreenKt")

package com.velnovio.android.ui.pairing

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Each label is a top-level value, so every caller shares one lambda instance and the content
 * parameter compares equal across recompositions. The RowScope receiver means these fit only
 * row-scoped content slots.
 */
internal val `lambda-1`: @Composable (RowScope.() -> Unit) = { Text(text = "Flip") }
internal val `lambda-2`: @Composable (RowScope.() -> Unit) = { Text(text = "Stop") }
internal val `lambda-3`: @Composable (RowScope.() -> Unit) = { Text(text = "Stop sharing") }
internal val `lambda-4`: @Composable (RowScope.() -> Unit) = { Text(text = "Grant camera access") }
/**
 * The one ColumnScope entry, so the text stacks below the spinner, with 12 dp of top padding
 * between them.
 */
internal val `lambda-5`: @Composable (ColumnScope.() -> Unit) = {
    CircularProgressIndicator()
    Text(
        text = "Pairing…", modifier = Modifier
            .padding(top = 12.dp)
    )
}
internal val `lambda-6`: @Composable (RowScope.() -> Unit) = { Text(text = "Scan again") }
internal val `lambda-7`: @Composable (RowScope.() -> Unit) = { Text(text = "Cancel") }
/**
 * These two labels are symbol glyphs with no words.
 */
internal val `lambda-8`: @Composable (RowScope.() -> Unit) = { Text(text = "⏮") }
internal val `lambda-9`: @Composable (RowScope.() -> Unit) = { Text(text = "⏭") }
internal val `lambda-10`: @Composable (RowScope.() -> Unit) = { Text(text = "Enable Remote Control") }
internal val `lambda-11`: @Composable (RowScope.() -> Unit) = { Text(text = "Stop Screen Share") }
internal val `lambda-12`: @Composable (RowScope.() -> Unit) = { Text(text = "Start Screen Share") }
internal val `lambda-13`: @Composable (RowScope.() -> Unit) = { Text(text = "Enable notification access") }
internal val `lambda-14`: @Composable (RowScope.() -> Unit) = { Text(text = "Allow background activity") }
internal val `lambda-15`: @Composable (RowScope.() -> Unit) = { Text(text = "Send File to PC") }
internal val `lambda-16`: @Composable (RowScope.() -> Unit) = { Text(text = "Pair another device") }
