/*
 * Turns incoming connection messages into a find-my-device alarm: "ring_device" starts a looping
 * alarm and "stop_ring" ends it. start subscribes once, beginRinging takes transient audio focus,
 * raises the alarm stream to its maximum, plays the alarm tone and arms a safety timeout, and
 * stopRinging undoes each of those steps. A non-null mediaPlayer marks that ringing is in
 * progress.
 */
package com.velnovio.android.data.repository

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.RingtoneManager

import dagger.hilt.android.qualifiers.ApplicationContext

import javax.inject.Inject
import javax.inject.Singleton

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch

import timber.log.Timber

/**
 * 5 × 60,000 ms = 300,000 ms, so an unanswered ring lasts at most five minutes.
 */
private const val RING_SAFETY_TIMEOUT_MS = 5 * 60_000L

@Singleton
class FindMyDeviceManager @Inject constructor(
    @ApplicationContext private val context: Context,
    private val connectionRepository: ConnectionRepository,
) {
    /**
     * SupervisorJob keeps a failed timeout job from cancelling the message collector running in
     * the same scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    /**
     * Every use goes through ?., so without the service, focus and volume changes are skipped
     * while playback is still tried.
     */
    private val audioManager: AudioManager? = context.getSystemService(AudioManager::class.java)

    /**
     * beginRinging checks this field to drop duplicate ring requests.
     */
    private var mediaPlayer: MediaPlayer? = null
    private var focusRequest: AudioFocusRequest? = null
    private var safetyTimeoutJob: Job? = null
    private var started = false

    /** Begins observing ring messages; later calls do nothing. */
    fun start() {
        if (started) return
        started = true
        connectionRepository.incomingMessages
            .onEach { message ->
                when (message.envelope.type) {
                    "ring_device" -> beginRinging()
                    "stop_ring" -> stopRinging()
                    else -> Unit
                }
            }
            .launchIn(scope)
    }

    private fun beginRinging() {
        // A repeated ring_device while ringing is ignored, so the running timeout is not
        // restarted.
        if (mediaPlayer != null) {
            Timber.d("ring_device received but already ringing - ignoring")
            return
        }
        Timber.i("ring_device received - starting alarm playback")

        val attrs = AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_ALARM)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build()

        val request = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
            .setAudioAttributes(attrs)
            .build()
        focusRequest = request
        audioManager?.requestAudioFocus(request)

        // The 0 fallback is never applied, because setStreamVolume is skipped too when
        // audioManager is null.
        val alarmVolume = (audioManager?.getStreamMaxVolume(AudioManager.STREAM_ALARM) ?: 0)
        audioManager?.setStreamVolume(AudioManager.STREAM_ALARM, alarmVolume, 0)

        // Uses the user's chosen alarm tone, or the system default alarm when none is set.
        val alarmUri = RingtoneManager.getActualDefaultRingtoneUri(
            context,
            RingtoneManager.TYPE_ALARM,
        ) ?: RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)

        try {
            // Kept before it is set up, so a failing setup still releases it.
            MediaPlayer().also { mediaPlayer = it }.apply {
                setAudioAttributes(attrs)
                setDataSource(context, alarmUri)
                isLooping = true
                prepare()
                start()
            }
        } catch (e: Exception) {
            Timber.e(e, "Failed to start ringing playback")
            // Releases the player and gives the audio focus back.
            stopRinging()
            return
        }

        // Stop on our own if no stop_ring arrives in time.
        safetyTimeoutJob = scope.launch {
            delay(RING_SAFETY_TIMEOUT_MS)
            Timber.w("Ring safety timeout elapsed with no stop_ring - stopping automatically")
            stopRinging()
        }
    }

    fun stopRinging() {
        // When the timeout job itself calls this, cancelling its own job is harmless because
        // nothing suspends afterwards.
        safetyTimeoutJob?.cancel()
        safetyTimeoutJob = null

        mediaPlayer?.let { player ->
            try {
                // isPlaying can throw on a player whose setup failed; release below still runs in
                // that case.
                if (player.isPlaying) player.stop()
            } catch (e: IllegalStateException) {
                Timber.w(e, "MediaPlayer was in an invalid state while stopping")
            }
            player.release()
        }
        mediaPlayer = null

        // With nothing ringing, every step is a no-op, so repeated calls are harmless.
        focusRequest?.let { audioManager?.abandonAudioFocusRequest(it) }
        focusRequest = null

        Timber.i("Ringing stopped")
    }
}
