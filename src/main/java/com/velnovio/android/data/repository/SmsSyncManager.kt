/*
 * Watches the SMS provider and forwards new inbox rows through ConnectionRepository.sendToAll.
 * start registers a content observer once READ_SMS is granted, and refreshObserverRegistration can
 * be called again after a permission change to add or drop the observer. Each change runs a query
 * for inbox rows whose _id is greater than lastSentId, in ascending order, moving lastSentId
 * forward one row at a time.
 */
package com.velnovio.android.data.repository

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.database.ContentObserver
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.provider.Telephony
import androidx.core.content.ContextCompat
import com.velnovio.android.data.remote.websocket.WsEnvelope
import dagger.hilt.android.qualifiers.ApplicationContext
import java.time.Instant
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import timber.log.Timber

/**
 * Forwards SMS messages that arrive in the phone's inbox to the paired PCs as `sms_received`.
 * Only messages newer than those already in the inbox when the observer registers are sent,
 * each once.
 */
@Singleton
class SmsSyncManager @Inject constructor(
    @ApplicationContext private val context: Context,
    private val connectionRepository: ConnectionRepository,
) {
    /**
     * This guards start only. refreshObserverRegistration can run any number of times and decides
     * what to do from whether observer is set.
     */
    private var started = false
    private var observer: ContentObserver? = null
    /** _id of the newest inbox message already sent or already there at registration. */
    private var lastSentId = -1L

    fun start() {
        if (started) return
        started = true
        refreshObserverRegistration()
    }

    /** Registers the inbox observer once READ_SMS is granted, and drops it if the grant is gone. */
    fun refreshObserverRegistration() {
        val granted = ContextCompat.checkSelfPermission(context, Manifest.permission.READ_SMS) ==
            PackageManager.PERMISSION_GRANTED
        val registered = observer
        when {
            granted && registered == null -> {
                // The baseline is taken before registering, so messages already in the inbox are
                // never sent. A value of -1, from an empty or unreadable inbox, makes every later
                // row count as new.
                lastSentId = newestInboxId()
                // The main-looper handler means onChange, and so sendNewMessages, run on the main
                // thread, which keeps updates to lastSentId on one thread.
                val inboxObserver = object : ContentObserver(Handler(Looper.getMainLooper())) {
                    override fun onChange(selfChange: Boolean, uri: Uri?) {
                        sendNewMessages()
                    }
                }
                // Setting notifyForDescendants to true makes changes on any SMS sub-Uri trigger
                // onChange, while the query itself reads only the inbox.
                context.contentResolver.registerContentObserver(Telephony.Sms.CONTENT_URI, true, inboxObserver)
                observer = inboxObserver
                Timber.i("SMS observer registered (newest existing message id %d)", lastSentId)
            }
            !granted && registered != null -> {
                context.contentResolver.unregisterContentObserver(registered)
                observer = null
                Timber.w("READ_SMS revoked - SMS observer dropped")
            }
            // When permission is missing and no observer was ever registered, this only logs. When
            // permission is granted and an observer is already set, no branch matches and nothing
            // changes.
            !granted -> Timber.w("READ_SMS not granted - SMS sync disabled")
        }
    }

    private fun newestInboxId(): Long = try {
        context.contentResolver.query(
            Telephony.Sms.Inbox.CONTENT_URI, arrayOf(Telephony.Sms._ID), null, null,
            "${Telephony.Sms._ID} DESC",
        )?.use { if (it.moveToFirst()) it.getLong(0) else -1L } ?: -1L
    } catch (e: Exception) {
        Timber.w(e, "Could not read the SMS inbox")
        -1L
    }

    private fun sendNewMessages() {
        // If the query fails, this change is skipped and lastSentId stays where it was, so those
        // rows are still picked up by the next change.
        val cursor = try {
            context.contentResolver.query(
                Telephony.Sms.Inbox.CONTENT_URI,
                arrayOf(Telephony.Sms._ID, Telephony.Sms.ADDRESS, Telephony.Sms.BODY, Telephony.Sms.DATE),
                "${Telephony.Sms._ID} > ?",
                arrayOf(lastSentId.toString()),
                "${Telephony.Sms._ID} ASC",
            )
        } catch (e: Exception) {
            Timber.w(e, "Could not read the SMS inbox")
            null
        } ?: return
        cursor.use {
            while (it.moveToNext()) {
                // lastSentId moves forward before each send. For example, with a baseline of 40
                // and new rows 41 and 42, both are forwarded, lastSentId becomes 42, and the next
                // query asks for _id greater than 42.
                lastSentId = it.getLong(0)
                Timber.d("Forwarding SMS %d", lastSentId)
                connectionRepository.sendToAll(
                    WsEnvelope(
                        type = "sms_received",
                        payload = buildJsonObject {
                            // A null address or body is sent as an empty string.
                            put("address", it.getString(1).orEmpty())
                            put("body", it.getString(2).orEmpty())
                            // ISO-8601 in UTC, like notification_posted's posted_at.
                            put("received_at", Instant.ofEpochMilli(it.getLong(3)).toString())
                        },
                    ),
                )
            }
        }
    }
}
