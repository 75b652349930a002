package com.velnovio.android

import android.Manifest
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.velnovio.android.data.repository.WebcamStreamManager
import com.velnovio.stubs.PcStandIn
import java.nio.ByteBuffer
import kotlin.random.Random
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCameraCharacteristics

@RunWith(RobolectricTestRunner::class)
class WebcamTest {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()
    private val pc = PcStandIn().start()
    private lateinit var webcam: WebcamStreamManager

    @Before
    fun startStreaming() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        // One camera with id "0" facing back is registered with the shadow camera manager, so the
        // app has a camera to open; the permission is granted first so that opening it is allowed.
        val back = ShadowCameraCharacteristics.newCameraCharacteristics()
        shadowOf(back).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK)
        shadowOf(app.getSystemService(CameraManager::class.java)).addCamera("0", back)
        webcam = pairAndConnect(compose, compose.activity, pc).webcamStreamManager
        pc.send("webcam_start", buildJsonObject { put("port", pc.udpPort) })
        waitUntil("the webcam controls") { compose.visibleTexts().contains("Flip") }
    }

    @After
    fun tearDown() = pc.close()

    @Test
    fun theUsersStopHidesTheControlsAndTellsThePc() {
        compose.onNodeWithText("Stop").performClick()
        pc.await("webcam_stopped")
        assertTrue(compose.visibleTexts().none { it == "Flip" })
    }

    @Test
    fun thePcsStopHidesTheControlsWithoutAReply() {
        pc.send("webcam_stop")
        waitUntil("the controls to go") { compose.visibleTexts().none { it == "Flip" } }
        // The sleep and one more looper idle give a late webcam_stopped time to arrive before the
        // test checks that none did.
        Thread.sleep(300)
        waitUntil("quiet") { true }
        assertTrue(pc.received("webcam_stopped").isEmpty())
    }

    @Test
    fun encodedBuffersGoOutInOrderedDatagramsAndPauseDropsThem() {
        val frame = Random(1).nextBytes(20_000)
        webcam.sendEncoded(ByteBuffer.wrap(frame))
        waitUntil("three datagrams") { pc.datagrams.size == 3 }
        // The 20,000 bytes arrive as 8000 + 8000 + 4000, and joined in arrival order they must
        // equal the frame byte for byte.
        assertEquals(listOf(8000, 8000, 4000), pc.datagrams.map { it.size })
        assertArrayEquals(frame, pc.datagrams.reduce { a, b -> a + b })

        compose.onNodeWithText("Pause").performClick()
        waitUntil("Resume") { compose.visibleTexts().contains("Resume") }
        webcam.sendEncoded(ByteBuffer.wrap(frame))
        compose.onNodeWithText("Flip").performClick()
        compose.onNodeWithText("Resume").performClick()
        waitUntil("Pause") { compose.visibleTexts().contains("Pause") }
        Thread.sleep(300)
        assertEquals(3, pc.datagrams.size)
        assertTrue(webcam.isStreaming.value)
    }
}
