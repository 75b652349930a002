/*
 * Listens for the system battery broadcast and forwards the charge level, as a whole percentage,
 * to ConnectionRepository.sendToAll inside a "battery_status" envelope. start registers the
 * receiver on the application context and stop unregisters it, with flags making repeated calls
 * harmless. The receiver remembers the last percentage it sent, so only changes go out.
 */
package com.velnovio.android.data.repository

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import com.velnovio.android.data.remote.websocket.WsEnvelope
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import timber.log.Timber

@Singleton
class BatterySyncManager @Inject constructor(
    @ApplicationContext private val context: Context,
    private val connectionRepository: ConnectionRepository,
) {
    private var receiverRegistered = false
    private var started = false
    /**
     * Last percentage passed to sendToAll; null until the first valid broadcast, so the first
     * reading is always sent.
     */
    private var lastSentLevel: Int? = null

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(ctx: Context?, intent: Intent?) {
            val batteryIntent = intent ?: return
            val rawLevel = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
            val scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1)
            if (rawLevel < 0 || scale <= 0) return

            // Scales to 0-100 with integer division, so level 2 of scale 3 gives 66 and level 57
            // of scale 100 gives 57.
            val percent = (rawLevel * 100) / scale
            if (lastSentLevel == percent) return
            lastSentLevel = percent

            Timber.d("Battery level changed to %d%% - broadcasting to paired devices", percent)

            val payload = buildJsonObject {
                put("level", percent)
            }
            connectionRepository.sendToAll(
                WsEnvelope(
                    type = "battery_status",
                    payload = payload,
                ),
            )
        }
    }

    fun start() {
        if (started) return
        started = true
        // The battery broadcast is sticky, so registering also delivers the current level at once.
        context.registerReceiver(receiver, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
        receiverRegistered = true
    }

    fun stop() {
        if (!receiverRegistered) return
        receiverRegistered = false
        started = false
        context.unregisterReceiver(receiver)
    }
}
