package com.velnovio.android.ui

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import com.velnovio.android.MainActivity
import com.velnovio.android.pairingViewModel
import com.velnovio.android.scan
import com.velnovio.android.ui.pairing.PairingUiState
import com.velnovio.android.visibleTexts
import com.velnovio.android.waitUntil
import com.velnovio.stubs.AndroidKeyStoreStandIn
import com.velnovio.stubs.PcStandIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PairingTest {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()
    private lateinit var pc: PcStandIn

    @Before
    fun setUp() {
        AndroidKeyStoreStandIn.install()
        pc = PcStandIn("Office PC").start()
        waitUntil("the scanner") { compose.activity.pairingViewModel().uiState.value == PairingUiState.Scanning }
    }

    @After
    fun tearDown() = pc.close()

    @Test
    fun pairsWithTheScannedPcAndKeepsThePairingAcrossARelaunch() {
        compose.activity.scan(pc.qrPayload())
        waitUntil("Success") { compose.activity.pairingViewModel().uiState.value is PairingUiState.Success }
        assertTrue(compose.visibleTexts().contains("Paired with Office PC"))
        val request = pc.pairRequests.single()
        assertEquals("robolectric robolectric", request["android_device_name"].toString().trim('"'))
        val deviceId = (compose.activity.pairingViewModel().uiState.value as PairingUiState.Success).deviceId
        assertEquals(setOf(deviceId), pc.deviceIds())

        ActivityScenario.launch(MainActivity::class.java).onActivity { relaunched ->
            waitUntil("the stored pairing") {
                relaunched.pairingViewModel().uiState.value == PairingUiState.Success(deviceId, "Office PC")
            }
        }
    }

    @Test
    fun aUsedTokenShowsThePcsDetailAndScanAgainBringsTheScannerBack() {
        val payload = pc.qrPayload()
        compose.activity.scan(payload)
        waitUntil("Success") { compose.activity.pairingViewModel().uiState.value is PairingUiState.Success }
        compose.onNodeWithText("Pair another device").performClick()
        waitUntil("the scanner") { compose.activity.pairingViewModel().uiState.value == PairingUiState.Scanning }

        compose.activity.scan(payload)
        waitUntil("Error") { compose.activity.pairingViewModel().uiState.value is PairingUiState.Error }
        assertTrue(compose.visibleTexts().contains("This pairing code has expired or was already used."))
        compose.onNodeWithText("Scan again").performClick()
        waitUntil("the scanner") { compose.activity.pairingViewModel().uiState.value == PairingUiState.Scanning }
        assertTrue(compose.visibleTexts().contains("Grant camera access"))
    }
}
