/*
 * Keeps the phone's media session and music-stream volume in sync with connected peers, and
 * mirrors the peer's media state. start wires three event sources: the active-session listener, a
 * volume-change broadcast receiver and a collector of incoming messages. Each source ends in
 * sendLocalStateIfChanged, which rebuilds a MediaState and sends it only when it differs from the
 * last one sent. Incoming commands change the music stream or call the bound session's transport
 * controls, and incoming media_state fills pcMediaState. stop undoes start's registrations, and
 * the started flag makes repeated start or stop calls do nothing.
 */
package com.velnovio.android.data.repository

import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.media.AudioManager
import android.media.MediaMetadata
import android.media.session.MediaController
import android.media.session.MediaSessionManager
import android.media.session.PlaybackState
import android.os.Handler
import android.os.Looper
import com.velnovio.android.data.remote.websocket.WsEnvelope
import com.velnovio.android.domain.model.MediaState
import com.velnovio.android.service.NotificationSyncListenerService
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.floatOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import timber.log.Timber

/** Broadcast fired by AudioManager when a stream's volume or mute state changes. */
private const val VOLUME_CHANGED_ACTION = "android.media.VOLUME_CHANGED_ACTION"

/**
 * Bidirectional media sync between this phone and the paired PC.
 *
 * This manager EXPOSES phone media + volume to the PC (via the `media_state`
 * outbound message), and RECEIVES remote control commands from the PC
 * (`media_set_volume`, `media_set_muted`, and transport `media_play` /
 * `media_pause` / `media_next` / `media_previous`), applying volume/mute to
 * the phone's own `AudioManager.STREAM_MUSIC` stream and sending transport
 * actions to the phone's active media session. The PC's own `media_state`
 * messages are exposed through [pcMediaState].
 *
 * Sends always go through `connectionRepository.sendToAll`.
 *
 * Active media sessions can only be obtained with the notification listener
 * ([NotificationSyncListenerService]) enabled. Without that access, phone
 * media state stays empty and transport commands are ignored.
 */
@Singleton
class MediaSyncManager @Inject constructor(
    @ApplicationContext private val context: Context,
    private val connectionRepository: ConnectionRepository,
) {
    /**
     * Runs on the main dispatcher, where the session callbacks (posted to mainHandler) and the
     * receiver also run, so activeController and lastSentState are only touched from the main
     * thread. SupervisorJob keeps the scope usable after a failed collector.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    /**
     * Either manager may be null. With no MediaSessionManager no session is ever bound, and with
     * no AudioManager the volume is reported as null.
     */
    private val mediaSessionManager: MediaSessionManager? =
        context.getSystemService(MediaSessionManager::class.java)
    private val audioManager: AudioManager? =
        context.getSystemService(AudioManager::class.java)
    /**
     * Passed with each session query; the system accepts it only while this listener has
     * notification access, otherwise it throws SecurityException.
     */
    private val listenerComponent =
        ComponentName(context, NotificationSyncListenerService::class.java)
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * The one session whose callbacks are registered; transport commands go only to it.
     */
    private var activeController: MediaController? = null
    /**
     * Last payload sent, compared with == so that repeated events with an unchanged state send
     * nothing. stop does not clear it, so after a restart an unchanged state is not sent again.
     */
    private var lastSentState: MediaState? = null
    private var started = false
    private var messagesJob: Job? = null

    private val _pcMediaState = MutableStateFlow<MediaState?>(null)

    /** Latest media state last received from the paired PC (null until one arrives). */
    val pcMediaState: StateFlow<MediaState?> = _pcMediaState.asStateFlow()

    /**
     * Playback and metadata changes re-send the state, and a destroyed session triggers a fresh
     * query for the next active one.
     */
    private val controllerCallback = object : MediaController.Callback() {
        override fun onPlaybackStateChanged(state: PlaybackState?) {
            sendLocalStateIfChanged()
        }

        override fun onMetadataChanged(metadata: MediaMetadata?) {
            sendLocalStateIfChanged()
        }

        override fun onSessionDestroyed() {
            refreshActiveSession()
        }
    }

    /**
     * Binds the first controller in the reported list; a null or empty list binds nothing and
     * unregisters the current one.
     */
    private val sessionsChangedListener =
        MediaSessionManager.OnActiveSessionsChangedListener { controllers ->
            bindTo(controllers?.firstOrNull())
        }

    /**
     * The broadcast fires for every stream, but sendLocalStateIfChanged drops events that leave
     * the music volume unchanged.
     */
    private val volumeReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent?.action == VOLUME_CHANGED_ACTION) {
                sendLocalStateIfChanged()
            }
        }
    }

    /**
     * The listener is registered before the initial query so later session changes are not missed.
     * A SecurityException skips only the session part, so volume sync and command handling still
     * start.
     */
    fun start() {
        if (started) return
        started = true

        try {
            mediaSessionManager?.addOnActiveSessionsChangedListener(
                sessionsChangedListener,
                listenerComponent,
                mainHandler,
            )
            refreshActiveSession()
        } catch (e: SecurityException) {
            Timber.w(
                e,
                "Notification listener access not granted yet - phone media state unavailable",
            )
        }

        context.registerReceiver(volumeReceiver, IntentFilter(VOLUME_CHANGED_ACTION))

        // Unknown message types are ignored, and transport commands are dropped silently while no
        // session is bound.
        messagesJob = connectionRepository.incomingMessages
            .onEach { msg ->
                when (msg.envelope.type) {
                    "media_play" -> activeController?.transportControls?.play()
                    "media_pause" -> activeController?.transportControls?.pause()
                    "media_next" -> activeController?.transportControls?.skipToNext()
                    "media_previous" -> activeController?.transportControls?.skipToPrevious()
                    "media_set_volume" -> handleSetVolume(msg.envelope)
                    "media_set_muted" -> handleSetMuted(msg.envelope)
                    "media_state" -> handleRemoteState(msg.envelope)
                }
            }
            .launchIn(scope)
    }

    /**
     * The message job is cancelled first so no command touches the controller while it is being
     * released. unregisterReceiver throws when the receiver is not registered, hence the catch.
     */
    fun stop() {
        if (!started) return
        started = false
        messagesJob?.cancel()
        messagesJob = null
        try {
            mediaSessionManager?.removeOnActiveSessionsChangedListener(sessionsChangedListener)
        } catch (e: Exception) {
            Timber.w(e, "Failed to remove sessions changed listener")
        }
        try {
            context.unregisterReceiver(volumeReceiver)
        } catch (e: Exception) {
            Timber.w(e, "Failed to unregister volume receiver")
        }
        activeController?.unregisterCallback(controllerCallback)
        activeController = null
    }

    /**
     * Pull counterpart of sessionsChangedListener, used at start and when the bound session is
     * destroyed.
     */
    private fun refreshActiveSession() {
        try {
            bindTo(mediaSessionManager?.getActiveSessions(listenerComponent)?.firstOrNull())
        } catch (e: SecurityException) {
            Timber.w(
                e,
                "Notification listener access not granted yet - phone media state unavailable",
            )
        }
    }

    private fun bindTo(controller: MediaController?) {
        // A controller for the same session as the bound one is not rebound, so repeated
        // session-list callbacks keep the existing callback registration. When both are null, it
        // falls through and still publishes the local state once.
        if (activeController?.sessionToken == controller?.sessionToken && activeController != null) return
        // Unregistering before registering keeps callbacks from the old session from re-sending
        // state.
        activeController?.unregisterCallback(controllerCallback)
        controller?.registerCallback(controllerCallback, mainHandler)
        activeController = controller
        sendLocalStateIfChanged()
    }

    /**
     * Every state change goes through here. For example, a volume broadcast that leaves title,
     * playback and volume as before builds an equal state and returns without sending.
     */
    private fun sendLocalStateIfChanged() {
        val state = buildLocalState()
        if (state == lastSentState) return
        lastSentState = state
        Timber.d(
            "Local media state changed: %s - %s (playing=%s)",
            state.appName,
            state.title,
            state.isPlaying,
        )
        connectionRepository.sendToAll(
            WsEnvelope(
                type = "media_state",
                payload = buildJsonObject {
                    // Null fields are written as JSON null rather than omitted.
                    put("title", state.title)
                    put("artist", state.artist)
                    put("app_name", state.appName)
                    put("is_playing", state.isPlaying)
                    put("volume", state.volume)
                    put("muted", state.muted)
                },
            ),
        )
    }

    /** Reads the current media session + volume state from the OS APIs. */
    private fun buildLocalState(): MediaState {
        val meta = activeController?.metadata
        // Only STATE_PLAYING counts. Buffering, paused and no playback state all report false.
        val isPlaying = activeController?.playbackState?.state == PlaybackState.STATE_PLAYING
        val maxVolume = audioManager?.getStreamMaxVolume(AudioManager.STREAM_MUSIC) ?: 0
        val currentVolume = audioManager?.getStreamVolume(AudioManager.STREAM_MUSIC) ?: 0
        val normalizedVolume = if (maxVolume > 0) currentVolume.toFloat() / maxVolume else null
        return MediaState(
            title = meta?.getString(MediaMetadata.METADATA_KEY_TITLE),
            artist = meta?.getString(MediaMetadata.METADATA_KEY_ARTIST),
            appName = activeController?.packageName?.let { appNameFor(it) },
            isPlaying = isPlaying,
            volume = normalizedVolume,
            // A volume of 0 is reported as muted.
            muted = normalizedVolume == 0f,
        )
    }

    /**
     * Missing or mistyped fields become null and is_playing defaults to false. A null payload
     * leaves the previous PC state in place.
     */
    private fun handleRemoteState(envelope: WsEnvelope) {
        val obj = envelope.payload?.jsonObject ?: return
        _pcMediaState.value = MediaState(
            title = obj["title"]?.jsonPrimitive?.contentOrNull,
            artist = obj["artist"]?.jsonPrimitive?.contentOrNull,
            appName = obj["app_name"]?.jsonPrimitive?.contentOrNull,
            isPlaying = obj["is_playing"]?.jsonPrimitive?.booleanOrNull ?: false,
            volume = obj["volume"]?.jsonPrimitive?.floatOrNull,
            muted = obj["muted"]?.jsonPrimitive?.booleanOrNull,
        )
    }

    /**
     * Maps a fraction onto the stream's index range. With a max of 15, a target of 0.5 gives 7.5,
     * which rounds to 8. A target of 1.4 is clamped to 15 and a negative one to 0. Flag 0 shows no
     * system volume UI.
     */
    private fun handleSetVolume(envelope: WsEnvelope) {
        val target = envelope.payload?.jsonObject?.get("volume")?.jsonPrimitive?.floatOrNull
        if (target == null) {
            Timber.w("media_set_volume received with no numeric 'volume' field - ignoring")
            return
        }
        val am = audioManager ?: run {
            Timber.w("AudioManager unavailable - cannot apply remote volume command")
            return
        }
        val maxVolume = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
        val targetIndex = (target * maxVolume).roundToInt().coerceIn(0, maxVolume)
        Timber.d("Applying remote volume command: volume=%.2f -> index=%d/%d", target, targetIndex, maxVolume)
        am.setStreamVolume(AudioManager.STREAM_MUSIC, targetIndex, 0)
        // Unmute the stream so the new volume is audible.
        am.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_UNMUTE, 0)
        // The volume broadcast from this change also calls sendLocalStateIfChanged, but the
        // equality check keeps the state from being sent twice.
        sendLocalStateIfChanged()
    }

    /**
     * Missing AudioManager leaves the stream unchanged; the current state is still offered for
     * sending.
     */
    private fun handleSetMuted(envelope: WsEnvelope) {
        val muted = envelope.payload?.jsonObject?.get("muted")?.jsonPrimitive?.booleanOrNull
        if (muted == null) {
            Timber.w("media_set_muted received with no boolean 'muted' field - ignoring")
            return
        }
        val direction = if (muted) AudioManager.ADJUST_MUTE else AudioManager.ADJUST_UNMUTE
        Timber.d("Applying remote mute command: muted=%s", muted)
        audioManager?.adjustStreamVolume(AudioManager.STREAM_MUSIC, direction, 0)
        sendLocalStateIfChanged()
    }

    /** Sends a PC transport-control command ("play", "pause", "next", or "previous"). */
    fun controlPc(action: String) {
        connectionRepository.sendToAll(WsEnvelope(type = "media_$action", payload = null))
    }

    /** Sends a volume command (normalized 0.0-1.0) for the PC to apply. */
    fun setPcVolume(volume: Float) {
        connectionRepository.sendToAll(
            WsEnvelope(
                type = "media_set_volume",
                payload = buildJsonObject { put("volume", volume) },
            ),
        )
    }

    /** Sends a mute command for the PC to apply. */
    fun setPcMuted(muted: Boolean) {
        connectionRepository.sendToAll(
            WsEnvelope(
                type = "media_set_muted",
                payload = buildJsonObject { put("muted", muted) },
            ),
        )
    }

    /**
     * Falls back to the raw package name when the package cannot be resolved.
     */
    private fun appNameFor(packageName: String): String {
        return try {
            val info = context.packageManager.getApplicationInfo(packageName, 0)
            context.packageManager.getApplicationLabel(info).toString()
        } catch (e: PackageManager.NameNotFoundException) {
            packageName
        }
    }
}
