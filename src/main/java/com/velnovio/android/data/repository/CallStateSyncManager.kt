/*
 * Bridges phone calls and the remote connection in both directions. start subscribes to
 * ConnectionRepository.incomingMessages and turns "call_control" envelopes into answer or end
 * requests through TelecomManager. If READ_PHONE_STATE is granted, it also registers a
 * PhoneStateListener that maps telephony states to "ringing", "offhook" or "idle" and sends each,
 * with the number and a contact name, as a "call_state" envelope through sendToAll. stop cancels
 * the subscription and detaches the listener, and the started flag makes repeated calls to either
 * harmless.
 */
package com.velnovio.android.data.repository

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioManager
import android.net.Uri
import android.os.Build
import android.provider.ContactsContract
import android.telecom.TelecomManager
import android.telephony.PhoneStateListener
import android.telephony.TelephonyManager
import androidx.core.content.ContextCompat
import com.velnovio.android.data.remote.websocket.WsEnvelope
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import timber.log.Timber

@Singleton
class CallStateSyncManager @Inject constructor(
    @ApplicationContext private val context: Context,
    private val connectionRepository: ConnectionRepository,
) {
    /**
     * Main.immediate runs message handling on the main thread; the SupervisorJob keeps the scope
     * usable if one collector fails.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val telephonyManager: TelephonyManager? = context.getSystemService(TelephonyManager::class.java)
    private val telecomManager: TelecomManager? = context.getSystemService(TelecomManager::class.java)
    private val audioManager: AudioManager? = context.getSystemService(AudioManager::class.java)
    private var started = false
    private var legacyListener: PhoneStateListener? = null
    private var messagesJob: Job? = null
    /**
     * Number of the call in progress, kept so callbacks that arrive with a blank number still
     * report it; reset to empty on idle.
     */
    private var lastNumber: String = ""

    fun start() {
        if (started) return
        // Without a TelephonyManager, started stays false, so a later start call tries again.
        if (telephonyManager == null) return
        started = true

        // Control handling starts before the permission check, so remote answer and end commands
        // work even when call-state reporting is off.
        messagesJob = connectionRepository.incomingMessages
            .onEach { inbound ->
                if (inbound.envelope.type != "call_control") return@onEach
                handleCallControl(inbound.envelope)
            }
            .launchIn(scope)

        // Returning here leaves started true, so stop still cancels the message job.
        if (!hasReadPhoneStatePermission()) {
            Timber.w("READ_PHONE_STATE not granted - call-state reporting disabled (control still active)")
            return
        }

        val listener = object : PhoneStateListener() {
            @Suppress("OVERRIDE_DEPRECATION")
            override fun onCallStateChanged(state: Int, phoneNumber: String?) {
                reportState(state, phoneNumber)
            }
        }
        legacyListener = listener
        @Suppress("DEPRECATION")
        telephonyManager.listen(listener, PhoneStateListener.LISTEN_CALL_STATE)
    }

    fun stop() {
        if (!started) return
        started = false
        messagesJob?.cancel()
        messagesJob = null
        // LISTEN_NONE detaches the listener; it is null when start returned before registering
        // one.
        legacyListener?.let { telephonyManager?.listen(it, PhoneStateListener.LISTEN_NONE) }
        legacyListener = null
    }

    @Suppress("DEPRECATION")
    private fun reportState(telephonyState: Int, phoneNumber: String?) {
        val mapped = when (telephonyState) {
            TelephonyManager.CALL_STATE_RINGING -> "ringing"
            TelephonyManager.CALL_STATE_OFFHOOK -> "offhook"
            else -> "idle"
        }
        // For example, RINGING with 12345 stores it, a following OFFHOOK with a null number keeps
        // 12345, and IDLE clears it.
        if (mapped == "idle") lastNumber = "" else if (!phoneNumber.isNullOrBlank()) lastNumber = phoneNumber

        val number = lastNumber
        // resolveContactName falls back to the number itself, so contact_name equals number when
        // no contact matches or READ_CONTACTS is missing.
        val contactName = if (number.isNotBlank()) resolveContactName(number) else ""
        Timber.d("Call state changed: %s (%s)", mapped, if (contactName.isNotBlank()) contactName else (number.ifBlank { "-" }))

        val payload = buildJsonObject {
            put("state", mapped)
            put("number", number)
            put("contact_name", contactName)
        }
        connectionRepository.sendToAll(
            WsEnvelope(type = "call_state", payload = payload),
        )
    }

    private fun handleCallControl(envelope: WsEnvelope) {
        // Reads the "action" string from the payload object; a missing payload or key yields null
        // and the message is dropped.
        val action = envelope.payload?.jsonObject?.get("action")?.jsonPrimitive?.contentOrNull
        if (action.isNullOrBlank()) {
            Timber.w("call_control received with no 'action' - ignoring")
            return
        }
        Timber.i("Applying call_control: %s", action)
        // Both "end" and "decline" go to endCall, which covers hanging up and rejecting a ringing
        // call.
        when (action) {
            "answer" -> answerCall()
            "end", "decline" -> endCall()
            else -> Timber.w("Unknown call_control action: %s", action)
        }
    }

    /**
     * Requires ANSWER_PHONE_CALLS; exceptions from the telecom call are logged and swallowed so
     * the message collector keeps running.
     */
    private fun answerCall() {
        if (!hasAnswerCallsPermission()) {
            Timber.w("ANSWER_PHONE_CALLS not granted - cannot answer call")
            return
        }
        try {
            @Suppress("DEPRECATION")
            telecomManager?.acceptRingingCall()
        } catch (e: Exception) {
            Timber.e(e, "Failed to answer call")
        }
    }

    private fun endCall() {
        if (!hasAnswerCallsPermission()) {
            Timber.w("ANSWER_PHONE_CALLS not granted - cannot end/decline call")
            return
        }
        try {
            // TelecomManager.endCall() only exists from API 28.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // A missing TelecomManager turns this, like acceptRingingCall, into a silent
                // no-op.
                telecomManager?.endCall()
            } else {
                Timber.w("endCall requires API 28+")
            }
        } catch (e: Exception) {
            Timber.e(e, "Failed to end/decline call")
        }
    }

    @Suppress("DEPRECATION")
    private fun resolveContactName(number: String): String {
        // Returns the input number unchanged whenever no name can be found, including when
        // contacts access is not granted.
        if (number.isBlank() || !hasContactsPermission()) return number
        return try {
            val uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number))
            val projection = arrayOf(ContactsContract.PhoneLookup.DISPLAY_NAME)
            // Takes DISPLAY_NAME from the first matching row; a null cursor, no rows or a blank
            // name all fall back to the number.
            context.contentResolver.query(uri, projection, null, null, null)?.use { cursor ->
                if (cursor.moveToFirst()) cursor.getString(0)?.takeIf { it.isNotBlank() } ?: number else number
            } ?: number
        } catch (e: Exception) {
            Timber.e(e, "PhoneLookup failed for %s", number)
            number
        }
    }

    private fun hasReadPhoneStatePermission(): Boolean = hasPermission(Manifest.permission.READ_PHONE_STATE)
    private fun hasAnswerCallsPermission(): Boolean = hasPermission(Manifest.permission.ANSWER_PHONE_CALLS)
    private fun hasContactsPermission(): Boolean = hasPermission(Manifest.permission.READ_CONTACTS)

    /**
     * Checked on every call, so a grant made after start takes effect for answering and contact
     * lookup but not for call-state reporting, which is decided once in start.
     */
    private fun hasPermission(permission: String): Boolean =
        ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED
}
