/*
 * Checks that once READ_SMS is granted through the screen's permission request, inbox messages
 * that arrive later reach the PC as sms_received exactly once each. Messages already in the inbox
 * are not sent. The Inbox provider plays the SMS content provider: each insert notifies observers
 * of the new row's URI. Queries keep only rows whose id exceeds the first selection argument, so a
 * reader that remembers the last id it saw gets only newer rows.
 */
package com.velnovio.android

import android.Manifest
import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.pm.PackageManager
import android.database.MatrixCursor
import android.net.Uri
import android.provider.Telephony
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import com.velnovio.stubs.PcStandIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SmsSyncTest {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()
    private val pc = PcStandIn().start()

    /** The SMS inbox: rows of (_id, address, body, date), newest id last. */
    class Inbox : ContentProvider() {
        private val rows = mutableListOf<Array<Any>>()
        override fun onCreate() = true
        override fun query(uri: Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?) =
            MatrixCursor(arrayOf("_id", "address", "body", "date")).apply {
                // No argument means every row, since no id is below Long.MIN_VALUE.
                val after = a?.firstOrNull()?.toLong() ?: Long.MIN_VALUE
                // A sort order ending in DESC returns the kept rows newest first.
                val selected = rows.filter { (it[0] as Long) > after }
                (if (o?.endsWith("DESC") == true) selected.reversed() else selected).forEach(::addRow)
            }
        override fun insert(uri: Uri, values: ContentValues?): Uri {
            // Ids run 1, 2, 3… in insertion order because rows are never removed.
            val id = rows.size + 1L
            rows += arrayOf(id, values!!.getAsString("address"), values.getAsString("body"), values.getAsLong("date"))
            // Notifying the row's URI is what lets an observer of the inbox notice the insert.
            return ContentUris.withAppendedId(uri, id).also { context!!.contentResolver.notifyChange(it, null) }
        }
        override fun getType(uri: Uri): String? = null
        override fun delete(uri: Uri, s: String?, a: Array<out String>?) = 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<out String>?) = 0
    }

    private fun receive(address: String, body: String, date: Long) {
        app.contentResolver.insert(Telephony.Sms.Inbox.CONTENT_URI, ContentValues().apply {
            put("address", address); put("body", body); put("date", date)
        })
        waitUntil("the inbox change") { true }
    }

    @Before
    fun setUp() {
        Robolectric.setupContentProvider(Inbox::class.java, "sms")
        // Already in the inbox before pairing; it must never be sent.
        receive("+100", "already there", 0)
        pairAndConnect(compose, compose.activity, pc)
    }

    @After
    fun tearDown() = pc.close()

    @Test
    fun afterTheGrantOnTheScreenNewMessagesReachThePcOnce() {
        // Arrives after connecting but before the grant; the expected addresses show it is not
        // sent either.
        receive("+200", "before the grant", 1_000)
        val request = shadowOf(compose.activity).lastRequestedPermission
        assertTrue(Manifest.permission.READ_SMS in request.requestedPermissions)
        shadowOf(app).grantPermissions(Manifest.permission.READ_SMS)
        // Calls the activity's permission callback directly with every requested permission
        // granted, as the system dialog would.
        compose.activity.onRequestPermissionsResult(
            request.requestCode, request.requestedPermissions,
            IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED },
        )
        receive("+300", "Hello", 1_700_000_000_000)
        receive("+400", "See you", 1_700_000_060_000)
        // An extra change notification on the whole SMS URI must not send either message a second
        // time.
        app.contentResolver.notifyChange(Telephony.Sms.CONTENT_URI, null)
        val sent = pc.await("sms_received", 2)
        // The pause lets any duplicate arrive before the count is checked.
        Thread.sleep(300)
        waitUntil("quiet") { true }
        assertEquals(listOf("+300", "+400"), pc.received("sms_received").map { it.payload["address"] })
        assertEquals("Hello", sent[0]["body"])
        // received_at is the message's epoch-millisecond date written as a UTC ISO-8601 instant.
        assertEquals("2023-11-14T22:13:20Z", sent[0]["received_at"])
    }
}
