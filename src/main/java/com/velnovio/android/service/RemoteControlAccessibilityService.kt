package com.velnovio.android.service

import android.accessibilityservice.AccessibilityService
import android.accessibilityservice.GestureDescription
import android.graphics.Path
import android.view.accessibility.AccessibilityEvent
import com.velnovio.android.VelnoVioApp
import com.velnovio.android.data.remote.websocket.WsEnvelope
import com.velnovio.android.data.repository.ConnectionRepository
import com.velnovio.android.data.repository.ScreenShareController
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.floatOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import timber.log.Timber

/** Duration of a tap gesture. */
private const val TAP_DURATION_MS = 50L

/**
 * Performs the PC's `remote_input` (tap, swipe, back, home) on this phone, only while the
 * screen is being shared. x and y arrive as fractions of the screen's width and height.
 */
@AndroidEntryPoint
class RemoteControlAccessibilityService : AccessibilityService() {
    @Inject lateinit var connectionRepository: ConnectionRepository
    @Inject lateinit var screenShareController: ScreenShareController

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private var inputJob: Job? = null

    override fun onServiceConnected() {
        super.onServiceConnected()
        (application as VelnoVioApp).component.injectRemoteControlAccessibilityService(this)
        inputJob?.cancel()
        inputJob = connectionRepository.incomingMessages
            .onEach { if (it.envelope.type == "remote_input") handleRemoteInput(it.envelope) }
            .launchIn(scope)
        Timber.i("Remote control connected")
    }

    override fun onAccessibilityEvent(event: AccessibilityEvent?) = Unit

    override fun onInterrupt() = Unit

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    private fun handleRemoteInput(envelope: WsEnvelope) {
        if (!screenShareController.isSharing.value) {
            Timber.w("remote_input ignored - the screen is not being shared")
            return
        }
        val payload = envelope.payload?.jsonObject ?: return
        fun number(key: String) = payload[key]?.jsonPrimitive?.floatOrNull ?: 0f
        val metrics = resources.displayMetrics
        fun x(key: String) = number(key) * metrics.widthPixels
        fun y(key: String) = number(key) * metrics.heightPixels
        when (val action = payload["action"]?.jsonPrimitive?.contentOrNull) {
            "tap" -> dispatch(Path().apply { moveTo(x("x"), y("y")) }, TAP_DURATION_MS)
            "swipe" -> dispatch(
                Path().apply {
                    moveTo(x("x"), y("y"))
                    lineTo(x("end_x"), y("end_y"))
                },
                payload["duration_ms"]?.jsonPrimitive?.longOrNull ?: TAP_DURATION_MS,
            )
            "back" -> performGlobalAction(GLOBAL_ACTION_BACK)
            "home" -> performGlobalAction(GLOBAL_ACTION_HOME)
            else -> Timber.w("Unknown remote_input action %s - ignoring", action)
        }
    }

    private fun dispatch(path: Path, durationMs: Long) {
        val gesture = GestureDescription.Builder()
            .addStroke(GestureDescription.StrokeDescription(path, 0L, durationMs.coerceAtLeast(1L)))
            .build()
        dispatchGesture(gesture, null, null)
    }
}
