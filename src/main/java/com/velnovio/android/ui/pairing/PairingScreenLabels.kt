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
internal val flipLabel: @Composable (RowScope.() -> Unit) = { Text(text = "Flip") }
internal val stopLabel: @Composable (RowScope.() -> Unit) = { Text(text = "Stop") }
internal val stopSharingLabel: @Composable (RowScope.() -> Unit) = { Text(text = "Stop sharing") }
internal val grantCameraAccessLabel: @Composable (RowScope.() -> Unit) = { Text(text = "Grant camera access") }
/**
 * The one ColumnScope entry, so the text stacks below the spinner, with 12 dp of top padding
 * between them.
 */
internal val pairingProgressContent: @Composable (ColumnScope.() -> Unit) = {
    CircularProgressIndicator()
    Text(
        text = "Pairing…", modifier = Modifier
            .padding(top = 12.dp)
    )
}
internal val scanAgainLabel: @Composable (RowScope.() -> Unit) = { Text(text = "Scan again") }
internal val cancelLabel: @Composable (RowScope.() -> Unit) = { Text(text = "Cancel") }
/**
 * These two labels are symbol glyphs with no words.
 */
internal val previousTrackLabel: @Composable (RowScope.() -> Unit) = { Text(text = "⏮") }
internal val nextTrackLabel: @Composable (RowScope.() -> Unit) = { Text(text = "⏭") }
internal val enableRemoteControlLabel: @Composable (RowScope.() -> Unit) = { Text(text = "Enable Remote Control") }
internal val stopScreenShareLabel: @Composable (RowScope.() -> Unit) = { Text(text = "Stop Screen Share") }
internal val startScreenShareLabel: @Composable (RowScope.() -> Unit) = { Text(text = "Start Screen Share") }
internal val enableNotificationAccessLabel: @Composable (RowScope.() -> Unit) = { Text(text = "Enable notification access") }
internal val allowBackgroundActivityLabel: @Composable (RowScope.() -> Unit) = { Text(text = "Allow background activity") }
internal val sendFileToPcLabel: @Composable (RowScope.() -> Unit) = { Text(text = "Send File to PC") }
internal val pairAnotherDeviceLabel: @Composable (RowScope.() -> Unit) = { Text(text = "Pair another device") }
