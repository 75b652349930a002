/*
 * Uploads a file from a registered content provider to PcStandIn, both through the screen and
 * through the pairing view model. It checks the bytes the PC keeps, the status the view model
 * reports, a cancelled upload and a refused token. The Files provider serves one 300,000-byte file
 * generated from a fixed seed, so the PC's copy can be compared byte for byte. Two tests check
 * helpers directly: the length ContentUriRequestBody takes from the provider, and
 * ProgressThrottler's emit rule.
 */
package com.velnovio.android

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.velnovio.android.data.local.SecureTokenStore
import com.velnovio.android.data.repository.ContentUriRequestBody
import com.velnovio.android.data.repository.ProgressThrottler
import com.velnovio.android.domain.model.FileTransferState
import com.velnovio.stubs.PcStandIn
import java.io.File
import kotlin.random.Random
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FileTransferTest {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()
    private val pc = PcStandIn().start()
    /**
     * Seed 7 gives the same bytes on every run.
     */
    private val bytes = Random(7).nextBytes(300_000)
    /**
     * The test.files authority matches the provider registered in setUp; the last path segment
     * becomes the display name.
     */
    private val uri = Uri.parse("content://test.files/report.bin")

    /** A documents provider with one file; `?nosize` leaves out its size. */
    class Files : ContentProvider() {
        lateinit var file: File
        override fun onCreate() = true
        // Answers every URI with one row; the nosize query drops the SIZE column so callers see no
        // size.
        override fun query(uri: Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?) =
            if (uri.query == "nosize") MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME)).apply { addRow(arrayOf(uri.lastPathSegment)) }
            else MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)).apply { addRow(arrayOf(uri.lastPathSegment, file.length())) }
        override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
            ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
        override fun getType(uri: Uri) = "application/octet-stream"
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, s: String?, a: Array<out String>?) = 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<out String>?) = 0
    }

    @Before
    fun setUp() {
        val file = File(app.cacheDir, "report.bin").apply { writeBytes(bytes) }
        // setupContentProvider returns the instance it registered, so its file is set before any
        // query reaches it.
        Robolectric.setupContentProvider(Files::class.java, "test.files").file = file
        pairAndConnect(compose, compose.activity, pc)
    }

    @After
    fun tearDown() = pc.close()

    private val status get() = compose.activity.pairingViewModel().fileTransferStatus.value

    @Test
    fun aPickedFileArrivesAtThePcWhole() {
        compose.onNodeWithText("Send File to PC").performClick()
        // The click must have started the document picker for a result; the test answers it with
        // the provider's URI.
        val picker = shadowOf(compose.activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.action)
        shadowOf(compose.activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(uri))
        waitUntil("the upload") { status?.state == FileTransferState.COMPLETE }
        // The PC keys uploads by the file's display name.
        assertArrayEquals(bytes, pc.uploads["report.bin"])
        assertEquals(300_000L, status!!.bytesTransferred)
        assertTrue(compose.visibleTexts().contains("report.bin: complete"))
    }

    @Test
    fun aCancelledUploadEndsCancelledAndThePcKeepsNoFile() {
        // Slowing the PC to 8,192 bytes per 100 ms stretches the 300,000 bytes over about 37
        // intervals, close to 3.7 s, which leaves time to press Cancel.
        pc.uploadBytesPer100Ms = 8_192
        compose.activity.pairingViewModel().sendFile(uri)
        waitUntil("progress") { compose.visibleTexts().contains("Sending report.bin") }
        compose.onNodeWithText("Cancel").performClick()
        waitUntil("the cancel") { status?.state == FileTransferState.CANCELLED }
        assertFalse(pc.uploads.containsKey("report.bin"))
    }

    @Test
    fun aRefusedTokenEndsFailed() {
        // Replacing the stored token makes the PC refuse the upload.
        SecureTokenStore(app).save(pc.deviceIds().single(), "wrong")
        compose.activity.pairingViewModel().sendFile(uri)
        waitUntil("the failure") { status?.state == FileTransferState.FAILED }
        assertTrue(pc.uploads.isEmpty())
    }

    @Test
    fun theBodysLengthComesFromTheProvidersSize() {
        assertEquals(300_000L, ContentUriRequestBody(app, uri, null).contentLength())
        // Without a SIZE column the length is -1, the usual marker for an unknown length.
        assertEquals(-1L, ContentUriRequestBody(app, uri.buildUpon().query("nosize").build(), null).contentLength())
    }

    @Test
    fun progressIsThrottledButCompletionAlwaysEmits() {
        // A 60 s interval keeps any time-based emit out of this test, so each result shows the
        // rule alone: the first report emits, 50 of 100 is held back, reaching the total emits
        // anyway, and 100 against an unknown total of -1 does not count as complete.
        val throttler = ProgressThrottler(minIntervalMs = 60_000)
        assertTrue(throttler.shouldEmit(10, 100))
        assertFalse(throttler.shouldEmit(50, 100))
        assertTrue(throttler.shouldEmit(100, 100))
        assertFalse(throttler.shouldEmit(100, -1))
    }
}
