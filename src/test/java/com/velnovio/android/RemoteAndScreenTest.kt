/*
 * Covers screen sharing over the relay, remote input through the accessibility service and the
 * relay fallback when the LAN connection is lost, each starting from one PC paired and connected.
 * startScreenShare answers the consent activity with RESULT_OK and waits for the PC to hear
 * screen_share_started. input sends remote_input messages whose coordinates are fractions of the
 * screen. The shadowed accessibility service records dispatched gestures and global actions, which
 * are counted before and after sharing stops. The relay is checked through the PC's webrtc_offer
 * messages and their SDP, and through the "Connected (remote)" label.
 */
package com.velnovio.android

import android.Manifest.permission.ANSWER_PHONE_CALLS
import android.Manifest.permission.POST_NOTIFICATIONS
import android.Manifest.permission.READ_CONTACTS
import android.Manifest.permission.READ_PHONE_STATE
import android.Manifest.permission.READ_SMS
import android.accessibilityservice.AccessibilityService
import android.app.Activity
import android.content.Intent
import android.graphics.RectF
import android.provider.Settings
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.velnovio.android.data.remote.websocket.ConnectionState
import com.velnovio.android.service.ConnectionService
import com.velnovio.android.service.RemoteControlAccessibilityService
import com.velnovio.stubs.PcStandIn
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Screen sharing, the WebRTC fallback and remote control, against the PC stand-in. */
@RunWith(RobolectricTestRunner::class)
class RemoteAndScreenTest {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()
    private val pc = PcStandIn().start()
    private lateinit var service: ConnectionService

    @Before
    fun connect() {
        service = pairAndConnect(compose, compose.activity, pc)
    }

    @After
    fun tearDown() = pc.close()

    @Test
    fun theScreenAsksForThePermissionsAndOpensTheSettingsScreens() {
        // Checks the set of permissions the screen asked for at launch; order and any extra
        // permissions don't matter.
        val asked = shadowOf(compose.activity).lastRequestedPermission.requestedPermissions.toList()
        assertTrue(asked.containsAll(listOf(READ_PHONE_STATE, ANSWER_PHONE_CALLS, READ_CONTACTS, POST_NOTIFICATIONS, READ_SMS)))
        mapOf(
            "Enable Remote Control" to Settings.ACTION_ACCESSIBILITY_SETTINGS,
            "Enable notification access" to Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS,
            "Allow background activity" to Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
        ).forEach { (label, action) ->
            compose.onNodeWithText(label).performClick()
            // Each button must start an activity with the matching settings action.
            assertEquals(action, shadowOf(app).nextStartedActivity.action)
        }
    }

    private fun startScreenShare() {
        compose.onNodeWithText("Start Screen Share").performClick()
        // The share button starts a consent activity for a result; answering RESULT_OK with a
        // plain intent lets the share go ahead.
        val consent = shadowOf(compose.activity).nextStartedActivityForResult
        shadowOf(compose.activity).receiveResult(consent.intent, Activity.RESULT_OK, Intent("consent"))
        // Services the share started are run here before waiting for the PC to hear about it.
        runStartedServices()
        pc.await("screen_share_started")
    }

    private fun remoteControl(): RemoteControlAccessibilityService =
        Robolectric.buildService(RemoteControlAccessibilityService::class.java).create().get().also {
            // onServiceConnected is protected in AccessibilityService, so reflection calls it to
            // finish the service's setup as the system would.
            AccessibilityService::class.java.getDeclaredMethod("onServiceConnected").apply { isAccessible = true }.invoke(it)
        }

    /**
     * Coordinates are fractions of the screen's width and height; every input claims a 300 ms
     * duration.
     */
    private fun input(action: String, x: Double = 0.0, y: Double = 0.0, endX: Double = 0.0, endY: Double = 0.0) =
        pc.send("remote_input", buildJsonObject {
            put("action", action); put("x", x); put("y", y); put("end_x", endX); put("end_y", endY); put("duration_ms", 300)
        })

    @Test
    fun theScreenIsSharedOverTheRelayAndThePcDrivesThePhoneUntilSharingStops() {
        val remote = remoteControl()
        startScreenShare()
        // The video section expected while sharing: mid 1, sendonly, carrying the screen stream.
        val screen = "m=video 9 UDP/TLS/RTP/SAVPF 96\r\nc=IN IP4 0.0.0.0\r\na=mid:1\r\na=setup:actpass\r\na=sendonly\r\na=msid:screen screen"
        waitUntil("an offer with the screen") { pc.received("webrtc_offer").any { screen in it.payload["sdp"].orEmpty() } }
        val sharing = listOf("Your screen is being shared", "Connected (remote)", "Stop sharing")
        waitUntil("the remote path") { compose.visibleTexts().containsAll(sharing) }

        input("tap", 0.25, 0.75)
        input("swipe", 0.1, 0.8, 0.1, 0.2)
        pc.send("remote_input", buildJsonObject { put("action", "swipe"); put("x", JsonNull); put("duration_ms", JsonNull) })
        input("back")
        input("home")
        waitUntil("the input") { shadowOf(remote).globalActionsPerformed.size == 2 }
        val metrics = remote.resources.displayMetrics
        // The first two strokes are the tap and the first swipe.
        val (tap, swipe) = shadowOf(remote).gesturesDispatched.map { it.description().getStroke(0) }
        val bounds = RectF().also { tap.path.computeBounds(it, true) }
        // The tap must land at 25 % of the width and 75 % of the height within one pixel, e.g. 80
        // px from the left on a 320 px wide screen.
        assertEquals(metrics.widthPixels * 0.25f, bounds.left, 1f)
        assertEquals(metrics.heightPixels * 0.75f, bounds.top, 1f)
        // The swipe's stroke keeps the 300 ms sent as duration_ms.
        assertEquals(300L, swipe.duration)
        assertEquals(
            listOf(AccessibilityService.GLOBAL_ACTION_BACK, AccessibilityService.GLOBAL_ACTION_HOME),
            shadowOf(remote).globalActionsPerformed,
        )

        compose.onNodeWithText("Stop Screen Share").performClick()
        runStartedServices()
        pc.await("screen_share_stopped")
        waitUntil("an offer without the screen") {
            // After stopping, the renegotiated offer keeps the mid 1 section but marks it
            // inactive.
            pc.received("webrtc_offer").last().payload["sdp"].orEmpty().contains("a=mid:1\r\na=setup:actpass\r\na=inactive")
        }
        assertFalse(compose.activity.pairingViewModel().isScreenSharing.value)
        // Inputs sent after sharing stops must be ignored: the counts below stay at three gestures
        // and two global actions.
        input("tap", 0.5, 0.5)
        input("back")
        // The pause gives the ignored inputs time to arrive, so the counts would catch them.
        Thread.sleep(300)
        waitUntil("the ignored input") { true }
        assertEquals(3, shadowOf(remote).gesturesDispatched.size)
        assertEquals(2, shadowOf(remote).globalActionsPerformed.size)
    }

    @Test
    fun whenThePcsLanAddressFailsTheRelayCarriesTheConnection() {
        // With the LAN address gone the app must reach the PC over the relay, shown by the remote
        // label and an offer naming the device.
        pc.stop()
        waitUntil("the remote path", 15_000) { compose.visibleTexts().contains("Connected (remote)") }
        assertEquals(pc.deviceIds().single(), pc.await("webrtc_offer").single()["device_id"])
    }

    @Test
    fun theRelayCarriesOnlyThePcWhoseLanFailed() {
        // A second PC is paired through the screen's own flow so the app holds two devices at
        // once.
        PcStandIn("Other PC").start().use { other ->
            compose.onNodeWithText("Pair another device").performClick()
            waitUntil("the scanner") { !compose.activity.pairingViewModel().isBusy() }
            compose.activity.scan(other.qrPayload())
            waitUntil("the other PC") { compose.visibleTexts().containsAll(listOf("Paired with Other PC", "Connected")) }
            val states = service.connectionRepository.connectionStates
            pc.stop()
            // Only the stopped PC moves to the relay; the other stays Connected() on its LAN
            // connection.
            waitUntil("the remote path", 15_000) { states.value[pc.deviceIds().single()] == ConnectionState.Connected(isRemote = true) }
            assertEquals(ConnectionState.Connected(), states.value[other.deviceIds().single()])
            other.stop()
            // Stopping the second PC too leaves it Reconnecting rather than moving to the relay.
            waitUntil("the other PC's own state") { states.value[other.deviceIds().single()] is ConnectionState.Reconnecting }
        }
    }

    @Test
    fun aRelayThatRefusesTheTokenFailsAndSharingStops() {
        // Forgetting the device makes the relay refuse its token.
        pc.forget(pc.deviceIds().single())
        startScreenShare()
        // The refusal ends the share by itself, so the PC hears it stopped without Stop being
        // pressed.
        pc.await("screen_share_stopped")
        val failed = service.webRtcManager.connectionState.value
        // The relay's own state must be Failed with 403 in its message.
        assertTrue("$failed", failed is ConnectionState.Failed && "403" in failed.message)
        assertFalse(compose.activity.pairingViewModel().isScreenSharing.value)
        // The LAN connection is untouched, so its plain "Connected" label comes back.
        waitUntil("the LAN client's label") { compose.visibleTexts().contains("Connected") }
    }
}
