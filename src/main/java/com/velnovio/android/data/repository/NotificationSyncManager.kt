/*
 * Mirrors the phone's notifications to paired devices over the WebSocket connection, and applies
 * dismissals and replies that come back from them. Listener callbacks go to onNotificationPosted
 * and onNotificationRemoved. These filter each notification, build a JSON payload, broadcast it
 * with sendToAll and publish the latest event on status. start() subscribes once to incoming
 * messages and routes dismiss and reply commands to handlers that depend on the attached service
 * and on reply actions captured when notifications were posted. The set of pending dismiss keys
 * links a remote dismiss to the removal callback it triggers, so that removal is not echoed back.
 */
package com.velnovio.android.data.repository

import android.app.Notification
import android.app.PendingIntent
import android.app.RemoteInput
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.service.notification.StatusBarNotification

import com.velnovio.android.data.remote.websocket.WsEnvelope
import com.velnovio.android.domain.model.NotificationSyncDirection
import com.velnovio.android.domain.model.NotificationSyncStatus
import com.velnovio.android.service.NotificationSyncListenerService

import dagger.hilt.android.qualifiers.ApplicationContext

import java.time.Instant

import javax.inject.Inject
import javax.inject.Singleton

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

import timber.log.Timber

/**
 * Bridges Android notifications with paired devices through the
 * WebSocket connection channel.
 */
@Singleton
class NotificationSyncManager @Inject constructor(
    @ApplicationContext private val context: Context,
    private val connectionRepository: ConnectionRepository,
) {

    /**
     * Incoming handlers run on the main dispatcher, and with SupervisorJob a failing child does
     * not cancel the scope's other children.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * A null value means remote dismissals are dropped, and replies are sent through the
     * application context instead.
     */
    private var attachedService: NotificationSyncListenerService? = null

    // Tracks IDs we dismissed locally in response to a remote command.
    // The listener's onNotificationRemoved fires as a side effect of our own
    // cancellation, and must NOT echo back to the remote side.
    private val pendingLocalDismissKeys = mutableSetOf<String>()

    // Store reply actions by notification key for Android inline replies
    private val replyActions = mutableMapOf<String, Notification.Action>()

    /**
     * Stays null until the first notification is forwarded or reported removed; after that it
     * holds only the most recent event.
     */
    private val _status = MutableStateFlow<NotificationSyncStatus?>(null)
    val status: StateFlow<NotificationSyncStatus?> = _status.asStateFlow()

    /**
     * Set on the first call so that later calls to start() do not add duplicate subscriptions to
     * incomingMessages.
     */
    private var started = false

    fun start() {
        if (started) return
        started = true
        // Subscribe to all incoming websocket messages and look for dismissals and replies
        connectionRepository.incomingMessages
            .onEach { message ->
                Timber.d("NotificationSyncManager evaluating message: %s", message.envelope.type)
                // Every other message type is only logged and then ignored.
                when (message.envelope.type) {
                    "notification_dismiss" -> handleRemoteDismiss(message.envelope)
                    "notification_reply" -> handleRemoteReply(message.envelope)
                }
            }
            .launchIn(scope)
    }

    fun attachService(service: NotificationSyncListenerService) {
        attachedService = service
    }

    fun detachService() {
        attachedService = null
    }

    // ---- Outgoing (local -> remote) ----

    /**
     * Forwards a posted notification as a "notification_posted" event.
     */
    fun onNotificationPosted(sbn: StatusBarNotification) {
        if (shouldSkip(sbn)) return

        val extras = sbn.notification.extras
        val title = extras.getCharSequence(Notification.EXTRA_TITLE)?.toString().orEmpty()
        val text = extras.getCharSequence(Notification.EXTRA_TEXT)?.toString().orEmpty()

        // A notification whose title and text are both empty or whitespace, such as title "" and
        // text "  ", is not forwarded.
        if (title.isBlank() && text.isBlank()) return

        val pkg = sbn.packageName
        val appName = appNameFor(pkg)
        
        // Find the first action of this notification that accepts a reply
        var canReply = false
        // The action is stored under sbn.key, the same value sent as notification_id, so a later
        // notification_reply can find it; only the first action with remote inputs is kept.
        sbn.notification.actions?.let { actions ->
            for (action in actions) {
                if (!action.remoteInputs.isNullOrEmpty()) {
                    replyActions[sbn.key] = action
                    canReply = true
                    break
                }
            }
        }
        
        Timber.d("Notification posted: %s / %s", appName, title)

        val payload = buildJsonObject {
            put("notification_id", sbn.key)
            put("app_name", appName)
            put("title", title)
            put("text", text)
            // postTime is epoch milliseconds, rendered as an ISO-8601 UTC instant string ending in
            // Z.
            put("posted_at", Instant.ofEpochMilli(sbn.postTime).toString())
            put("can_reply", canReply)
        }
        connectionRepository.sendToAll(
            WsEnvelope(type = "notification_posted", payload = payload)
        )
        // Publishes the forwarded notification on the status flow as SYNCED, stamped with the
        // current time rather than postTime.
        _status.value = NotificationSyncStatus(
            appName = appName,
            title = title,
            direction = NotificationSyncDirection.SYNCED,
            timestamp = System.currentTimeMillis(),
        )
    }

    /**
     * Forwards a removed notification as a "notification_removed" event.
     */
    fun onNotificationRemoved(sbn: StatusBarNotification) {
        val id = sbn.key
        // The saved action is dropped before the echo check, so it is released however the
        // notification went away.
        replyActions.remove(id)
        // If we just consumed this ID as a locally-initiated cancel, swallow it.
        if (pendingLocalDismissKeys.remove(id)) return
        // Removals use the same skip and empty-content checks as posts, so only notifications that
        // were forwarded are reported as removed.
        val extras = sbn.notification.extras
        // Removals follow the same skip rules as posts, so only forwarded notifications are reported.
        if (shouldSkip(sbn) || (extras.getCharSequence(Notification.EXTRA_TITLE).isNullOrBlank() &&
                extras.getCharSequence(Notification.EXTRA_TEXT).isNullOrBlank())) return

        Timber.d("Notification removed locally: %s", id)
        val payload = buildJsonObject { put("notification_id", id) }
        connectionRepository.sendToAll(
            WsEnvelope(type = "notification_removed", payload = payload)
        )
        // The title is read again from the removed notification's extras, falling back to an empty
        // string.
        _status.value = NotificationSyncStatus(
            appName = appNameFor(sbn.packageName),
            title = extras.getCharSequence(Notification.EXTRA_TITLE)?.toString().orEmpty(),
            direction = NotificationSyncDirection.DISMISSED,
            timestamp = System.currentTimeMillis(),
        )
    }

    // ---- Incoming (remote -> local) ----

    private fun handleRemoteDismiss(envelope: WsEnvelope) {
        // A missing payload or notification_id ends the handler without doing anything.
        val payload = envelope.payload?.jsonObject ?: return
        val id = payload["notification_id"]?.jsonPrimitive?.contentOrNull ?: return
        Timber.d("Applying remote dismiss for notification %s", id)

        val service = attachedService
        if (service == null) {
            Timber.w("No connected notification listener; cannot dismiss %s", id)
            return
        }

        // The key is recorded before the cancel call, so onNotificationRemoved, which the
        // cancellation triggers, finds it and does not send it back.
        pendingLocalDismissKeys.add(id)
        service.cancelNotification(id)
    }

    private fun handleRemoteReply(envelope: WsEnvelope) {
        val payload = envelope.payload?.jsonObject ?: return
        val id = payload["notification_id"]?.jsonPrimitive?.contentOrNull ?: return
        val replyText = payload["text"]?.jsonPrimitive?.contentOrNull ?: return

        Timber.i("handleRemoteReply called for notification: %s", id)
        // An action exists only for notifications seen with a reply action by onNotificationPosted
        // and not yet removed.
        val action = replyActions[id]
        if (action == null) {
            Timber.w("No saved reply action for notification %s", id)
            return
        }

        val remoteInputs = action.remoteInputs
        if (remoteInputs.isNullOrEmpty()) {
            Timber.w("Action for %s has no remote input", id)
            return
        }

        Timber.i("Applying remote reply for notification %s", id)

        // Prepare the reply intent
        val intent = Intent()
        val results = Bundle()
        
        // The same reply text goes under every remote input's result key, so the target app finds
        // it whichever key it reads.
        for (remoteInput in remoteInputs) {
            Timber.i("Populating RemoteInput resultKey: %s", remoteInput.resultKey)
            results.putCharSequence(remoteInput.resultKey, replyText)
        }
        
        // This attaches the results bundle in the form that the receiving app reads back with
        // RemoteInput.getResultsFromIntent.
        RemoteInput.addResultsToIntent(remoteInputs, intent, results)

        // The listener service is the preferred context; when none is attached, the application
        // context is used.
        val service = attachedService ?: context
        try {
            // The intent is merged as fill-in data into the stored PendingIntent, with result code
            // 0.
            action.actionIntent.send(service, 0, intent)
            Timber.i("Successfully fired reply PendingIntent for %s", id)
        } catch (e: PendingIntent.CanceledException) {
            Timber.e(e, "PendingIntent canceled for %s", id)
        } catch (e: Exception) {
            Timber.e(e, "Failed to send reply intent for %s", id)
        }
    }

    // ---- Helpers ----

    /**
     * Skip our own, ongoing, and group-summary notifications.
     */
    private fun shouldSkip(sbn: StatusBarNotification): Boolean {
        // Ongoing, self-posted and group-summary notifications are all excluded, in that order.
        if (sbn.isOngoing) return true
        // Skip our own notifications
        if (sbn.packageName == context.packageName) return true
        val isGroupSummary = (sbn.notification.flags and Notification.FLAG_GROUP_SUMMARY) != 0
        return isGroupSummary
    }

    private fun appNameFor(packageName: String): String {
        return try {
            // If the package cannot be resolved, the raw package name is used as the display name.
            val info = context.packageManager.getApplicationInfo(packageName, 0)
            context.packageManager.getApplicationLabel(info).toString()
        } catch (e: PackageManager.NameNotFoundException) {
            packageName
        }
    }
}
