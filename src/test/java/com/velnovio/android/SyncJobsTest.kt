/*
 * Runs each sync job end to end with the app paired and connected, in both directions. It checks
 * what ConnectionService sends when the phone's clipboard, notifications, battery, calls or media
 * change, and what the phone does when PcStandIn sends a command. Phone events come from
 * Robolectric shadows and small test providers. Commands reaching telecom or a media session are
 * recorded by the RecordingTelecom and RecordingTransport shadows into companion-object lists.
 * Tests wait for a given number of messages, then pause briefly, so an echo or duplicate arriving
 * late would still be caught.
 */
package com.velnovio.android

import android.Manifest
import android.app.Notification
import android.app.PendingIntent
import android.app.RemoteInput
import android.content.ClipData
import android.content.ClipboardManager
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaMetadata
import android.media.session.MediaController
import android.media.session.MediaSession
import android.media.session.MediaSessionManager
import android.media.session.PlaybackState
import android.net.Uri
import android.os.BatteryManager
import android.os.Process
import android.service.notification.StatusBarNotification
import android.telecom.TelecomManager
import android.telephony.TelephonyManager
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.velnovio.android.service.ConnectionService
import com.velnovio.android.service.NotificationSyncListenerService
import com.velnovio.stubs.PcStandIn
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowMediaSessionManager
import org.robolectric.shadows.ShadowTelecomManager
import org.robolectric.util.ReflectionHelpers
import java.util.concurrent.CopyOnWriteArrayList

/** Each sync job end to end: the phone side through ConnectionService, the PC side the stand-in. */
@RunWith(RobolectricTestRunner::class)
class SyncJobsTest {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()
    private val pc = PcStandIn().start()
    private val audio get() = app.getSystemService(AudioManager::class.java)
    private lateinit var service: ConnectionService

    @Before
    fun connect() {
        // Phone-state, contacts and call-answer permissions are granted before connecting, ahead
        // of anything that checks them.
        shadowOf(app).grantPermissions(
            Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CONTACTS, Manifest.permission.ANSWER_PHONE_CALLS,
        )
        service = pairAndConnect(compose, compose.activity, pc)
    }

    @After
    fun tearDown() = pc.close()

    /**
     * Every wait in this class allows 5 s.
     */
    private fun waitFor(what: String, condition: () -> Boolean) = waitUntil(what, 5_000, condition)

    @Test
    fun clipboardGoesBothWaysWithoutEchoes() {
        val clipboard = app.getSystemService(ClipboardManager::class.java)
        // A URL on the clipboard is sent both as clipboard_update and as open_url.
        clipboard.setPrimaryClip(ClipData.newPlainText("t", "https://example.org/page"))
        assertEquals("https://example.org/page", pc.await("clipboard_update").single()["content"])
        assertEquals("https://example.org/page", pc.await("open_url").single()["url"])
        clipboard.setPrimaryClip(ClipData.newPlainText("t", "plain words"))
        // Plain text adds only a second clipboard_update, with no open_url.
        pc.await("clipboard_update", 2)

        // Text from the PC goes onto the phone's clipboard and is shown on screen.
        pc.send("clipboard_update", buildJsonObject { put("content", "from the PC") })
        waitFor("the PC's text") { clipboard.primaryClip?.getItemAt(0)?.text == "from the PC" }
        assertTrue(compose.visibleTexts().contains("Clipboard received: from the PC"))
        Thread.sleep(300)
        waitFor("quiet") { true }
        // Still two updates and one open_url: writing the PC's text to the clipboard is not sent
        // back.
        assertEquals(2, pc.received("clipboard_update").size)
        assertEquals(1, pc.received("open_url").size)
    }

    /**
     * Notification id 7, tag equal to the title, posting time 0; the key is built from package,
     * id, tag and user, so the same package and title always give the same key.
     */
    private fun notification(pkg: String, title: String, build: Notification.Builder.() -> Unit = {}) =
        StatusBarNotification(
            pkg, pkg, 7, title, Process.myUid(), 0,
            Notification.Builder(app, "chat").setContentTitle(title).setContentText("Hi").apply(build).build(),
            Process.myUserHandle(), null, 0L,
        )

    @Test
    fun notificationsSyncDismissAndReply() {
        // The listener is built directly and told it is connected, since nothing binds it here.
        val listener = Robolectric.buildService(NotificationSyncListenerService::class.java).create().get()
        listener.onListenerConnected()
        val replyIntent = PendingIntent.getBroadcast(app, 0, Intent("reply"), PendingIntent.FLAG_MUTABLE)
        val chat = notification("com.chat", "Ana") {
            addAction(Notification.Action.Builder(null, "Reply", replyIntent).addRemoteInput(RemoteInput.Builder("text").build()).build())
        }
        // Ongoing, own-package and group-summary notifications are filtered, so of the five posted
        // only Ana and Bill reach the PC, in that order.
        listener.onNotificationPosted(notification("com.music", "Ongoing") { setOngoing(true) })
        listener.onNotificationPosted(notification(app.packageName, "Own"))
        listener.onNotificationPosted(notification("com.chat", "Summary") { setGroup("g").setGroupSummary(true) })
        listener.onNotificationPosted(chat)
        listener.onNotificationPosted(notification("com.mail", "Bill"))
        val posted = pc.await("notification_posted", 2)
        assertEquals(listOf("Ana", "Bill"), posted.map { it["title"] })
        // can_reply is true only for the chat, whose action carries a RemoteInput.
        assertEquals(listOf("true", "false"), posted.map { it["can_reply"] })
        // A posting time of 0 is sent as the epoch instant.
        assertEquals("1970-01-01T00:00:00Z", posted[0]["posted_at"])

        // A reply must fire the chat action's PendingIntent with the text filled into its "text"
        // RemoteInput.
        pc.send("notification_reply", buildJsonObject { put("notification_id", chat.key); put("text", "On my way") })
        waitFor("the reply") { shadowOf(app).broadcastIntents.any { it.action == "reply" } }
        val reply = shadowOf(app).broadcastIntents.single { it.action == "reply" }
        assertEquals("On my way", RemoteInput.getResultsFromIntent(reply)!!.getCharSequence("text"))

        val bill = notification("com.mail", "Bill")
        // Bill is made active so the listener has a notification to cancel when the PC dismisses
        // it.
        shadowOf(listener).addActiveNotification(bill)
        pc.send("notification_dismiss", buildJsonObject { put("notification_id", bill.key) })
        waitFor("the dismissal") { listener.activeNotifications.isEmpty() }
        listener.onNotificationRemoved(bill)
        listener.onNotificationRemoved(chat)
        // Bill's removal, asked for by the PC, is not reported back; only the chat's is.
        assertEquals(listOf(chat.key), pc.await("notification_removed").map { it["notification_id"] })
        assertTrue(compose.visibleTexts().contains("Notification dismissed: com.chat — Ana"))
    }

    /**
     * The level is taken against a scale of 50: 37 becomes 74 % and 20 becomes 40 %.
     */
    private fun battery(level: Int) = app.sendStickyBroadcast(
        Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, 50),
    )

    @Test
    fun batteryLevelIsSentAsAPercentOncePerChange() {
        battery(37)
        battery(37)
        battery(20)
        // The repeated 37 sends nothing, so exactly two messages arrive.
        assertEquals(listOf("74", "40"), pc.await("battery_status", 2).map { it["level"] })
    }

    @Test
    fun ringDeviceRingsTheAlarmOnceUntilStopRing() {
        // Lets the shadow media player prepare any source, reporting a 1,000 ms duration and no
        // preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1_000, 0) }
        // Starts the alarm stream low so raising it to the maximum is visible.
        audio.setStreamVolume(AudioManager.STREAM_ALARM, 1, 0)
        pc.send("ring_device")
        waitFor("the alarm") { shadowOf(audio).lastAudioFocusRequest != null }
        val request = shadowOf(audio).lastAudioFocusRequest
        assertEquals(AudioAttributes.USAGE_ALARM, request.audioFocusRequest.audioAttributes.usage)
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_ALARM), audio.getStreamVolume(AudioManager.STREAM_ALARM))
        pc.send("ring_device")
        pc.send("stop_ring")
        waitFor("the stop") { shadowOf(audio).lastAbandonedAudioFocusRequest != null }
        // A second ring_device while ringing requests no new focus, and stop_ring abandons that
        // same request.
        assertSame(request, shadowOf(audio).lastAudioFocusRequest)
        assertSame(request.audioFocusRequest, shadowOf(audio).lastAbandonedAudioFocusRequest)
    }

    /** The contacts provider: one contact, Alice, at +15551234. */
    class Contacts : ContentProvider() {
        override fun onCreate() = true
        /**
         * Returns Alice only for a lookup whose last path segment is her number; any other number
         * finds no row.
         */
        override fun query(uri: Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?) =
            MatrixCursor(arrayOf("display_name")).apply { if (uri.lastPathSegment == "+15551234") addRow(arrayOf("Alice")) }
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, s: String?, a: Array<out String>?) = 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<out String>?) = 0
    }

    /** Records what reaches the telecom service. */
    @Implements(TelecomManager::class)
    class RecordingTelecom : ShadowTelecomManager() {
        /**
         * Records the call and reports success.
         */
        @Implementation
        override fun endCall(): Boolean = true.also { calls += "end" }

        @Implementation
        override fun acceptRingingCall() {
            calls += "answer"
        }

        companion object {
            /**
             * Kept in the companion, so entries persist across shadow instances and tests; the
             * restart test clears it first.
             */
            val calls = CopyOnWriteArrayList<String>()
        }
    }

    @Test
    @Config(shadows = [RecordingTelecom::class])
    fun callsAreReportedWithTheContactsNameAndCallControlReachesTelecom() {
        Robolectric.setupContentProvider(Contacts::class.java, "com.android.contacts")
        val telephony = shadowOf(app.getSystemService(TelephonyManager::class.java))
        // Ringing from Alice, idle, then ringing from a number with no contact.
        telephony.setCallState(TelephonyManager.CALL_STATE_RINGING, "+15551234")
        telephony.setCallState(TelephonyManager.CALL_STATE_IDLE, null)
        telephony.setCallState(TelephonyManager.CALL_STATE_RINGING, "+15559999")
        waitFor("the second call") { pc.received("call_state").lastOrNull()?.payload["number"] == "+15559999" }
        val states = pc.received("call_state").takeLast(3).map { it.payload }
        assertEquals(listOf("ringing", "idle", "ringing"), states.map { it["state"] })
        // The contact name is Alice for her number, empty for idle, and the number itself when no
        // contact matches.
        assertEquals(listOf("Alice", "", "+15559999"), states.map { it["contact_name"] })
        assertEquals("+15551234", states[0]["number"])

        // answer must reach acceptRingingCall and decline endCall, in that order.
        pc.send("call_control", buildJsonObject { put("action", "answer") })
        pc.send("call_control", buildJsonObject { put("action", "decline") })
        waitFor("answer and end") { RecordingTelecom.calls == listOf("answer", "end") }
    }

    @Test
    @Config(shadows = [RecordingTelecom::class])
    fun aRestartedConnectionServiceReportsTheBatteryAgainAndAnswersOnce() {
        RecordingTelecom.calls.clear()
        // Destroys the running service and creates a fresh one, as a restart would.
        service.onDestroy()
        Robolectric.buildService(ConnectionService::class.java).create()
        battery(37)
        // The new service reports the level again, 37 of 50 as 74.
        assertEquals("74", pc.await("battery_status").single()["level"])
        pc.send("call_control", buildJsonObject { put("action", "answer") })
        waitFor("the answer") { RecordingTelecom.calls.isNotEmpty() }
        Thread.sleep(300)
        waitFor("quiet") { true }
        // Only one answer: the destroyed service does not act on the command as well.
        assertEquals(listOf("answer"), RecordingTelecom.calls)
    }

    /** Records the transport commands that reach a media session (its binder is device-only). */
    @Implements(MediaController.TransportControls::class)
    class RecordingTransport {
        /**
         * Each transport command is recorded here instead of reaching the session.
         */
        @Implementation fun play() { commands += "play" }
        @Implementation fun pause() { commands += "pause" }
        @Implementation fun skipToNext() { commands += "next" }
        @Implementation fun skipToPrevious() { commands += "previous" }

        companion object {
            /**
             * Kept in the companion, so it is shared by every shadow instance.
             */
            val commands = CopyOnWriteArrayList<String>()
        }
    }

    @Test
    @Config(shadows = [RecordingTransport::class])
    fun thePhonesMediaSessionReachesThePcAndThePcDrivesIt() {
        val controller = MediaSession(app, "player").controller
        shadowOf(controller).setPackageName("com.player")
        shadowOf(controller).setMetadata(MediaMetadata.Builder().putString(MediaMetadata.METADATA_KEY_TITLE, "Tune").build())
        shadowOf(controller).setPlaybackState(PlaybackState.Builder().setState(PlaybackState.STATE_PLAYING, 0, 1f).build())
        // Registering the controller with the session manager is what lets the phone see it as an
        // active session.
        shadowOf(app.getSystemService(MediaSessionManager::class.java)).addController(controller)
        waitFor("the phone's media") { pc.received("media_state").any { it.payload["title"] == "Tune" } }
        // A PLAYING state is sent as is_playing true.
        assertEquals("true", pc.received("media_state").last { it.payload["title"] == "Tune" }.payload["is_playing"])
        // Each media_ command maps onto the transport control of the same name.
        listOf("media_play", "media_pause", "media_next", "media_previous").forEach { pc.send(it) }
        waitFor("the transport commands") { RecordingTransport.commands == listOf("play", "pause", "next", "previous") }

        // The player replaces its session: a new one from the same package comes, the old one goes.
        val replacement = MediaSession(app, "player").controller
        shadowOf(replacement).setPackageName("com.player")
        shadowOf(replacement).setMetadata(MediaMetadata.Builder().putString(MediaMetadata.METADATA_KEY_TITLE, "Next tune").build())
        shadowOf(app.getSystemService(MediaSessionManager::class.java)).addController(replacement)
        // The old controller leaves the shadow manager's static list before its destroyed callback
        // fires, so the phone can switch to the replacement.
        ReflectionHelpers.getStaticField<MutableList<MediaController>>(ShadowMediaSessionManager::class.java, "controllers").remove(controller)
        shadowOf(controller).executeOnSessionDestroyed()
        waitFor("the new session") { pc.received("media_state").any { it.payload["title"] == "Next tune" } }
    }

    @Test
    fun mediaCommandsSetThePhonesVolumeAndThePcsStateShowsOnTheCard() {
        val max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
        // A null muted value must leave the mute state unchanged.
        pc.send("media_set_muted", buildJsonObject { put("muted", JsonNull) })
        pc.send("media_set_volume", buildJsonObject { put("volume", 0.5) })
        // A volume of 0.5 sets the stream to the maximum times 0.5, rounded, e.g. 8 for a maximum
        // of 15.
        waitFor("half volume") { audio.getStreamVolume(AudioManager.STREAM_MUSIC) == Math.round(max * 0.5f) }
        assertFalse(audio.isStreamMute(AudioManager.STREAM_MUSIC))
        // Values above 1 clamp to the maximum, and below 0 to silence.
        pc.send("media_set_volume", buildJsonObject { put("volume", 1.3) })
        waitFor("full volume") { audio.getStreamVolume(AudioManager.STREAM_MUSIC) == max }
        pc.send("media_set_volume", buildJsonObject { put("volume", -1) })
        waitFor("silence") { audio.getStreamVolume(AudioManager.STREAM_MUSIC) == 0 }
        // Once the music stream is at 0 the phone reports itself muted.
        waitFor("the muted state") { pc.received("media_state").any { it.payload["muted"] == "true" } }

        // Unknown playing and muted states show the card's ▶ and Mute.
        pc.send("media_state", buildJsonObject { put("title", "Intro"); put("is_playing", JsonNull); put("muted", JsonNull) })
        waitFor("a state with unknown fields") { compose.visibleTexts().containsAll(listOf("Intro", "▶", "Mute")) }
        pc.send("media_state", buildJsonObject {
            put("title", "Song"); put("artist", "Band"); put("app_name", "Player"); put("is_playing", true)
            put("volume", 0.4); put("muted", false)
        })
        waitFor("the card") { compose.visibleTexts().contains("Song") }
        // With is_playing true the card shows ⏸ instead of ▶.
        assertTrue(compose.visibleTexts().containsAll(listOf("Band", "Player", "⏸", "Mute")))
        compose.onNodeWithText("⏭").performClick()
        // Clicking ⏭, ⏸ and Mute sends media_next, media_pause and media_set_muted true; no
        // media_play goes out.
        compose.onNodeWithText("⏸").performClick()
        compose.onNodeWithText("Mute").performClick()
        pc.await("media_next")
        pc.await("media_pause")
        assertEquals("true", pc.await("media_set_muted").single()["muted"])
        assertNull(pc.received("media_play").firstOrNull())
    }
}
