package com.velnovio.android.ui

import android.Manifest
import android.view.View
import android.view.ViewGroup
import androidx.camera.view.PreviewView
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import com.velnovio.android.MainActivity
import com.velnovio.android.initializeMlKit
import com.velnovio.android.data.remote.websocket.ConnectionState
import com.velnovio.android.pairingViewModel
import com.velnovio.android.runStartedServices
import com.velnovio.android.service.ConnectionService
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
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PairingTest {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()
    private lateinit var pc: PcStandIn

    @Before
    fun setUp() {
        AndroidKeyStoreStandIn.install()
        initializeMlKit()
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
        // Under Robolectric the app sends "robolectric robolectric" as its device name; toString
        // on a JSON string keeps its quotes, hence the trim.
        assertEquals("robolectric robolectric", request["android_device_name"].toString().trim('"'))
        val deviceId = (compose.activity.pairingViewModel().uiState.value as PairingUiState.Success).deviceId
        assertEquals(setOf(deviceId), pc.deviceIds())

        // A second launch must reach Success from stored data alone, with the same device id and
        // PC name. It must also start ConnectionService, whose repository then reports that device
        // as Connected.
        ActivityScenario.launch(MainActivity::class.java).onActivity { relaunched ->
            waitUntil("the stored pairing") {
                relaunched.pairingViewModel().uiState.value == PairingUiState.Success(deviceId, "Office PC")
            }
            val connections = runStartedServices().filterIsInstance<ConnectionService>().first().connectionRepository
            waitUntil("the connection") { connections.connectionStates.value[deviceId] is ConnectionState.Connected }
        }
    }

    @Test
    fun grantingTheCameraOpensTheScannerPreview() {
        compose.onNodeWithText("Grant camera access").performClick()
        val request = shadowOf(compose.activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.CAMERA), request.requestedPermissions.toList())
        shadowOf(compose.activity).grantPermissions(Manifest.permission.CAMERA)
        // The result is delivered by hand with grant code 0, which is PERMISSION_GRANTED, after
        // the shadow has granted the permission.
        compose.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(0))
        waitUntil("the scanner") { compose.visibleTexts().none { it == "Grant camera access" } }
        waitUntil("the preview") { compose.activity.findViewById<View>(android.R.id.content).findPreview() }
    }

    /**
     * Walks the view tree depth first and is true as soon as any view is a PreviewView.
     */
    private fun View.findPreview(): Boolean =
        this is PreviewView || (this is ViewGroup && (0 until childCount).any { getChildAt(it).findPreview() })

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
        // No camera permission was granted in this test, so back at Scanning the screen shows the
        // grant button.
        assertTrue(compose.visibleTexts().contains("Grant camera access"))
    }
}
