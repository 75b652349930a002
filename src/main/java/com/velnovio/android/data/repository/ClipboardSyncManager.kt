package com.velnovio.android.data.repository

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner

import com.velnovio.android.data.remote.websocket.WsEnvelope
import com.velnovio.android.domain.model.ClipboardDirection
import com.velnovio.android.domain.model.ClipboardSyncStatus

import dagger.hilt.android.qualifiers.ApplicationContext

import javax.inject.Inject
import javax.inject.Singleton

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

import timber.log.Timber

internal val URL_REGEX = Regex("^(https?|ftp)://[^\\s/$.?#].[^\\s]*", RegexOption.IGNORE_CASE)

/** Interval between clipboard polls while the app is resumed. */
internal const val CLIPBOARD_POLL_INTERVAL_MS = 500L

/**
 * Maximum number of poll attempts per resume.
 * Seven attempts 500 ms apart span about 3 s.
 */
internal const val CLIPBOARD_POLL_MAX_ATTEMPTS = 7

/** Maximum characters shown in UI status previews. */
internal const val PREVIEW_LENGTH = 80

/**
 * Bidirectional clipboard sync.
 *
 *  - Outbound: a primary-clip listener, a short poll whenever the app resumes and a one-shot
 *    read when the paired WebSocket says `hello` all feed [checkAndSyncClipboard], which sends
 *    new text as a `clipboard_update` envelope (plus an `open_url` envelope for URLs).
 *  - Inbound: when a `clipboard_update` envelope arrives, its content is written to the local
 *    clipboard via `setPrimaryClip`.
 *
 * Loop prevention: we track the last content string we wrote to the clipboard from remote; the
 * clipboard observer ignores changes that match that string, so we don't echo packets back and
 * forth.
 */
@Singleton
class ClipboardSyncManager @Inject constructor(
    @ApplicationContext context: Context,
    private val connectionRepository: ConnectionRepository,
    private val json: Json,
) : DefaultLifecycleObserver {

    private val clipboardManager = context.getSystemService(ClipboardManager::class.java)

    private val _status = MutableStateFlow<ClipboardSyncStatus?>(null)
    val status: StateFlow<ClipboardSyncStatus?> = _status.asStateFlow()

    /**
     * Holds only the latest value written from the paired device, so an older remote value copied
     * again locally is treated as new and sent.
     */
    private var lastAppliedRemoteValue: String? = null
    /**
     * Set only after a successful send, so a failed send leaves the same text eligible on the next
     * check.
     */
    private var lastSentValue: String? = null
    private var started = false
    /**
     * SupervisorJob stops a failure in a poll job from cancelling the incoming-messages collector
     * in the same scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    /** Job of the short clipboard poll started when the app resumes. */
    private var clipboardPollJob: Job? = null

    private val listener = ClipboardManager.OnPrimaryClipChangedListener {
        Timber.i(">>> OnPrimaryClipChangedListener FIRED <<<")
        checkAndSyncClipboard("listener")
    }

    fun start() {
        // Makes repeated calls no-ops; a second pass would register the listener and the message
        // collector twice, so every change would be handled twice.
        if (started) return
        started = true
        Timber.i("ClipboardSyncManager.start() — registering clipboard listener + lifecycle observer")

        // Register the PrimaryClipChanged listener permanently — it is never removed.
        clipboardManager.addPrimaryClipChangedListener(listener)
        Timber.i("ClipboardSyncManager — clipboard listener REGISTERED (permanent)")

        // Observe ProcessLifecycle to start/stop the backup polling job with foreground state.
        ProcessLifecycleOwner.get().lifecycle.addObserver(this)

        // Inbound remote updates.
        connectionRepository.incomingMessages
            .onEach { msg ->
                Timber.i("Incoming WS message type=%s", msg.envelope.type)
                // Envelope types other than these two are dropped without action.
                when (msg.envelope.type) {
                    "clipboard_update" -> handleRemoteUpdate(msg.envelope)
                    "hello" -> {
                        // Paired handshake is live — one-shot clipboard read (no poll).
                        Timber.i("WebSocket connected (hello) — one-shot clipboard check")
                        checkAndSyncClipboard("wsConnected")
                    }
                }
            }
            .launchIn(scope)

        Timber.i("ClipboardSyncManager.start() — setup complete")
    }

    // ------------------------------------------------------------------
    // Lifecycle — clipboard polling
    // ------------------------------------------------------------------

    override fun onStart(owner: LifecycleOwner) {
        Timber.i("ClipboardSyncManager.onStart() — app moved to FOREGROUND")
    }

    override fun onResume(owner: LifecycleOwner) {
        // Poll the clipboard every 500ms for up to 7 attempts; the first successful
        // read stops the poll.
        Timber.i(
            "ClipboardSyncManager.onResume() — starting clipboard poll (up to %d attempts, %dms apart)",
            CLIPBOARD_POLL_MAX_ATTEMPTS,
            CLIPBOARD_POLL_INTERVAL_MS,
        )
        // Each resume replaces any poll still running, so at most one poll job exists.
        startClipboardPoll()
    }

    override fun onPause(owner: LifecycleOwner) {
        Timber.i("ClipboardSyncManager.onPause() — cancelling clipboard poll")
        // Cancelling on pause keeps the poll from reading the clipboard while the app is not
        // resumed.
        clipboardPollJob?.cancel()
        clipboardPollJob = null
    }

    override fun onStop(owner: LifecycleOwner) {
        Timber.i("ClipboardSyncManager.onStop() — app moved to BACKGROUND (listener stays registered)")
    }

    /**
     * Polls the clipboard every [CLIPBOARD_POLL_INTERVAL_MS]ms while the app is resumed.
     * Stops early on the first successful read.
     */
    private fun startClipboardPoll() {
        clipboardPollJob?.cancel()
        clipboardPollJob = scope.launch {
            for (attempt in 0 until CLIPBOARD_POLL_MAX_ATTEMPTS) {
                // The first read is immediate, so 7 attempts fall at 0, 500, … 3000 ms.
                if (attempt > 0) delay(CLIPBOARD_POLL_INTERVAL_MS)
                // Only a null or empty clip returns false, so a clip without text or already-seen
                // text also ends the poll.
                if (checkAndSyncClipboard("poll[$attempt]")) {
                    Timber.i("Clipboard poll succeeded on attempt %d — stopping poll", attempt)
                    return@launch
                }
            }
            Timber.i("Clipboard poll exhausted after %d attempts — clipboard may genuinely be empty", CLIPBOARD_POLL_MAX_ATTEMPTS)
        }
    }

    // ------------------------------------------------------------------
    // Clipboard read helper
    // ------------------------------------------------------------------

    /**
     * Reads the current primary clip and syncs it if new content is found.
     * Returns `true` if the clip was successfully processed (regardless of whether
     * it was new), `false` if the clip was not accessible (null/empty).
     */
    private fun checkAndSyncClipboard(source: String): Boolean {
        val clip = clipboardManager.primaryClip
        if (clip == null || clip.itemCount == 0) {
            Timber.i("[%s] Primary clip is null/empty — clipboard not accessible yet", source)
            return false
        }

        Timber.i(
            "[%s] Clip retrieved: itemCount=%d, description=%s",
            source,
            clip.itemCount,
            clip.description,
        )

        // Only the first item is considered; further items in a multi-item clip are ignored.
        val text = clip.getItemAt(0)?.text?.toString()
        if (text == null) {
            Timber.w("[%s] Clipboard item has no text representation (itemCount=%d) — nothing to sync", source, clip.itemCount)
            return true // Clip was accessible, just had no text
        }

        Timber.i("[%s] Clipboard text: \"%s\" (%d chars)", source, text.take(PREVIEW_LENGTH), text.length)

        // Both checks return true, so a poll stops on content it will not resend.
        if (text == lastSentValue) {
            Timber.i("[%s] Clipboard IGNORED — matches lastSentValue (already synced)", source)
            return true
        }
        if (text == lastAppliedRemoteValue) {
            Timber.i("[%s] Clipboard IGNORED — matches lastAppliedRemoteValue (echo of remote update)", source)
            return true
        }

        Timber.i("[%s] NEW clipboard content (%d chars) — broadcasting clipboard_update", source, text.length)

        // Send clipboard update to paired device over WebSocket.
        val updateSent = connectionRepository.sendToAll(
            WsEnvelope(
                type = "clipboard_update",
                payload = buildJsonObject {
                    put("content", text)
                    put("content_type", "text")
                },
            ),
        )
        // When no socket is live, nothing is recorded, so the next listener event, resume or hello
        // retries the same text.
        if (updateSent) {
            // Mark as sent so we don't re-send the same content.
            lastSentValue = text
            Timber.i("[%s] clipboard_update SENT successfully — lastSentValue updated", source)
        } else {
            Timber.e("[%s] clipboard_update NOT SENT — no live WebSocket (will retry on next check)", source)
            // Don't update lastSentValue — allow re-read on next cycle
        }

        // If the content is a URL, also send an "open_url" envelope so the paired
        // device can open the same URL (cross-device handoff).
        // This is additive — the clipboard_update above is always sent first.
        val trimmed = text.trim()
        if (URL_REGEX.matches(trimmed)) {
            Timber.i("[%s] Clipboard content IS a URL — sending open_url handoff: %s", source, trimmed)
            // Attempted even when the clipboard_update send above failed.
            val openUrlSent = connectionRepository.sendToAll(
                WsEnvelope(
                    type = "open_url",
                    payload = buildJsonObject {
                        put("url", text)
                    },
                ),
            )
            if (openUrlSent) {
                Timber.i("[%s] open_url handoff SENT successfully", source)
            } else {
                Timber.e("[%s] open_url handoff NOT SENT — no live WebSocket", source)
            }
        } else {
            Timber.i("[%s] Clipboard content is NOT a URL — skipping open_url handoff", source)
        }

        // Update the UI state.
        _status.value = ClipboardSyncStatus(
            preview = text.take(PREVIEW_LENGTH),
            direction = ClipboardDirection.SENT,
            timestamp = System.currentTimeMillis(),
        )
        Timber.i("[%s] ClipboardSyncStatus updated: direction=SENT", source)
        return true
    }

    private fun handleRemoteUpdate(envelope: WsEnvelope) {
        // A missing payload, a missing content field or a JSON null content all end here without
        // touching the clipboard.
        val content = envelope.payload?.jsonObject
            ?.get("content")?.jsonPrimitive?.contentOrNull ?: run {
                Timber.w("handleRemoteUpdate — envelope had no 'content' field, ignoring")
                return
            }
        // Drops content that is the same as what this device last sent, so it bounces back no
        // further.
        if (content == lastSentValue) {
            Timber.i("handleRemoteUpdate — remote content matches lastSentValue, ignoring echo")
            return
        }
        // Must be set before setPrimaryClip: that call fires the clipboard listener, which
        // compares the new clip with this value to skip sending it back.
        lastAppliedRemoteValue = content
        Timber.i("Applying clipboard update from paired device: \"%s\" (%d chars)", content.take(PREVIEW_LENGTH), content.length)
        val clip = ClipData.newPlainText("VelnoVio", content)
        clipboardManager.setPrimaryClip(clip)
        _status.value = ClipboardSyncStatus(
            preview = content.take(PREVIEW_LENGTH),
            direction = ClipboardDirection.RECEIVED,
            timestamp = System.currentTimeMillis(),
        )
        Timber.i("Remote clipboard applied and status updated: direction=RECEIVED")
    }
}
