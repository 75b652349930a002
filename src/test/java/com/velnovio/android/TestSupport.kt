package com.velnovio.android

import android.app.Service
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.lifecycle.ViewModelProvider
import com.google.mlkit.common.sdkinternal.MlKitContext
import androidx.test.core.app.ApplicationProvider
import com.velnovio.android.domain.model.QrPairingPayload
import com.velnovio.android.service.ConnectionService
import com.velnovio.android.ui.pairing.PairingUiState
import com.velnovio.android.ui.pairing.PairingViewModel
import com.velnovio.stubs.AndroidKeyStoreStandIn
import com.velnovio.stubs.PcStandIn
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import com.velnovio.android.ui.pairing.ScanResultHandler
import kotlinx.serialization.json.Json
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

val app: VelnoVioApp get() = ApplicationProvider.getApplicationContext()

/** Runs the main looper and waits, up to [timeoutMs], until [condition] holds. */
fun waitUntil(what: String, timeoutMs: Long = 10_000, condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        if (System.currentTimeMillis() > deadline) fail("Timed out waiting for $what")
        Thread.sleep(20)
    }
}

/** The view model the activity's screen uses. */
fun MainActivity.pairingViewModel(): PairingViewModel =
    ViewModelProvider(this, app.component.viewModelFactory)[PairingViewModel::class.java]

/** Hands a QR payload to the screen's scan path, as the camera's analyzer does. */
fun MainActivity.scan(qrPayload: String) =
    ScanResultHandler(pairingViewModel())(Json.decodeFromString<QrPairingPayload>(qrPayload))

/** Every text the screen shows, in order. */
fun ComposeTestRule.visibleTexts(): List<String> {
    waitForIdle()
    return onAllNodes(hasText("", substring = true), useUnmergedTree = true).fetchSemanticsNodes()
        .flatMap { it.config.getOrNull(SemanticsProperties.Text).orEmpty().map { text -> text.text } }
}

/**
 * Plays Android's part at process start, where the manifest's MlKitInitProvider initialises ML Kit
 * (Robolectric creates providers only on first use, and keeps ML Kit's state between tests).
 */
fun initializeMlKit() = MlKitContext.initializeIfNeeded(app)

/** Pairs the launched app with [pc] through the scan path, runs ConnectionService and waits for Connected. */
fun pairAndConnect(compose: ComposeTestRule, activity: MainActivity, pc: PcStandIn): ConnectionService {
    AndroidKeyStoreStandIn.install()
    initializeMlKit()
    waitUntil("the scanner") { activity.pairingViewModel().uiState.value == PairingUiState.Scanning }
    activity.scan(pc.qrPayload())
    waitUntil("Success") { activity.pairingViewModel().uiState.value is PairingUiState.Success }
    val service = runStartedServices().filterIsInstance<ConnectionService>().single()
    waitUntil("Connected") { compose.visibleTexts().contains("Connected") }
    return service
}

/** Waits until the stand-in has received [count] envelopes of [type] and returns their payloads. */
fun PcStandIn.await(type: String, count: Int = 1): List<JsonObject?> {
    waitUntil("$count $type") { received(type).size >= count }
    return received(type).map { it.payload }
}

operator fun JsonObject?.get(key: String): String? = this?.get(key)?.jsonPrimitive?.contentOrNull

/** Plays Android's part for services the app started: creates each and delivers its intent. */
fun runStartedServices(): List<Service> = generateSequence { shadowOf(app).nextStartedService }.map { intent ->
    @Suppress("UNCHECKED_CAST")
    val type = Class.forName(intent.component!!.className) as Class<Service>
    Robolectric.buildService(type, intent).create().startCommand(0, 1).get()
}.toList()
