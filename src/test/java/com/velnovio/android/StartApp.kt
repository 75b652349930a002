package com.velnovio.android

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import com.velnovio.android.ui.pairing.PairingUiState
import com.velnovio.stubs.AndroidKeyStoreStandIn
import com.velnovio.stubs.PcStandIn
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * The app's start (README): Robolectric launches MainActivity from the launcher intent with
 * VelnoVioApp as the application; the PC stand-in's QR payload goes through the scan path, the
 * app pairs and connects, and the screen's texts are printed.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        AndroidKeyStoreStandIn.install()
        initializeMlKit()
        PcStandIn().start().use { pc ->
            val activity = compose.activity
            waitUntil("the scanner") { activity.pairingViewModel().uiState.value == PairingUiState.Scanning }
            println("== Screen at start:\n" + compose.visibleTexts().joinToString("\n"))
            val payload = pc.qrPayload()
            println("== PC stand-in QR payload: $payload")
            activity.scan(payload)
            waitUntil("pairing") { activity.pairingViewModel().uiState.value is PairingUiState.Success }
            runStartedServices()
            waitUntil("the connection") { compose.visibleTexts().contains("Connected") }
            // The PC side must have received exactly one pairing request; single() throws
            // otherwise.
            println("== PC stand-in received pairing request: ${pc.pairRequests.single()}")
            println("== Screen after pairing:\n" + compose.visibleTexts().joinToString("\n"))
            // The screenshot is optional: any failure, such as createBitmap refusing a zero-sized
            // view, is printed instead of failing the run.
            runCatching {
                val view = activity.window.decorView
                val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                view.draw(Canvas(bitmap))
                File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                println("== Saved target/screen.png")
            }.onFailure { println("== No screenshot: $it") }
        }
    }
}
