/*
 * Uploads one content Uri to a paired PC and reports its progress through status. sendFile runs on
 * the IO dispatcher: it looks up the device and token, builds a streaming body whose progress
 * callback publishes throttled IN_PROGRESS updates, and runs the call synchronously, ending in
 * COMPLETE, FAILED or CANCELLED. The running call is kept in activeCall so that
 * cancelActiveTransfer can cancel it from another thread. A cancel makes the blocking execute
 * throw, and the catch turns that into CANCELLED.
 */
package com.velnovio.android.data.repository

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import com.velnovio.android.data.local.PairedDeviceDao
import com.velnovio.android.data.local.SecureTokenStore
import com.velnovio.android.di.FileTransferHttpClient
import com.velnovio.android.domain.model.FileTransferDirection
import com.velnovio.android.domain.model.FileTransferState
import com.velnovio.android.domain.model.FileTransferStatus
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withContext
import okhttp3.Call
import okhttp3.HttpUrl
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import timber.log.Timber

/**
 * Sends files from the phone to a paired PC: `POST /files/upload?name=…` with the device's
 * bearer token, the body streamed from the content Uri by [ContentUriRequestBody].
 */
@Singleton
class FileTransferManager @Inject constructor(
    @ApplicationContext private val context: Context,
    private val pairedDeviceDao: PairedDeviceDao,
    private val secureTokenStore: SecureTokenStore,
    @param:FileTransferHttpClient private val httpClient: OkHttpClient,
) {
    private val _status = MutableStateFlow<FileTransferStatus?>(null)
    /** The running or last transfer; null until one starts. */
    val status: StateFlow<FileTransferStatus?> = _status.asStateFlow()

    /**
     * The field is volatile so that a cancel on another thread sees the call set inside sendFile.
     */
    @Volatile private var activeCall: Call? = null

    suspend fun sendFile(deviceId: String, uri: Uri) = withContext(Dispatchers.IO) {
        val fileName = displayName(uri)
        var sent = 0L
        var total = -1L
        // Each publish takes a snapshot of sent and total at that moment, and a negative total is
        // reported as 0.
        fun publish(state: FileTransferState) {
            _status.value = FileTransferStatus(
                fileName = fileName,
                direction = FileTransferDirection.SENT,
                state = state,
                timestamp = System.currentTimeMillis(),
                bytesTransferred = sent,
                totalBytes = total.coerceAtLeast(0L),
            )
        }

        val device = pairedDeviceDao.getById(deviceId)
        val token = secureTokenStore.load(deviceId)
        // A missing device or token fails before any request is made, but FAILED is still
        // published so status names the file.
        if (device == null || token == null) {
            Timber.w("Cannot send %s: device %s or its token is unknown", fileName, deviceId)
            publish(FileTransferState.FAILED)
            return@withContext
        }

        val body = ContentUriRequestBody(
            context, uri, context.contentResolver.getType(uri)?.toMediaTypeOrNull(),
        )
        // total is read once here, and every later publish reports it next to the current byte
        // count.
        total = body.contentLength()
        val throttler = ProgressThrottler()
        // sent is updated on every callback, but status changes only when the throttler allows it.
        body.onProgress = { written ->
            sent = written
            if (throttler.shouldEmit(written, total)) publish(FileTransferState.IN_PROGRESS)
        }
        // HttpUrl encodes the file name as a query value, so spaces and symbols in the name reach
        // the PC intact.
        val url = HttpUrl.Builder()
            .scheme("http")
            .host(device.ipAddress)
            .port(device.port)
            .addPathSegments("files/upload")
            .addQueryParameter("name", fileName)
            .build()
        val request = Request.Builder()
            .url(url)
            .header("Authorization", "Bearer $token")
            .post(body)
            .build()

        // This is published before the call, so status shows the transfer before the first
        // progress callback arrives.
        publish(FileTransferState.IN_PROGRESS)
        val call = httpClient.newCall(request)
        // The call is set before execute, so a cancel during the upload reaches it.
        activeCall = call
        Timber.i("Sending %s (%d bytes) to %s", fileName, total, device.deviceName)
        try {
            call.execute().use { response ->
                if (response.isSuccessful) {
                    publish(FileTransferState.COMPLETE)
                } else {
                    Timber.w("Upload of %s rejected: HTTP %d", fileName, response.code)
                    publish(FileTransferState.FAILED)
                }
            }
        } catch (e: Exception) {
            // A cancel makes execute throw, and isCanceled tells that case apart from a network or
            // I/O error.
            if (call.isCanceled()) {
                Timber.i("Upload of %s cancelled", fileName)
                publish(FileTransferState.CANCELLED)
            } else {
                Timber.w(e, "Upload of %s failed", fileName)
                publish(FileTransferState.FAILED)
            }
        } finally {
            // It is cleared in finally, so a later cancel cannot reach a finished call.
            activeCall = null
        }
    }

    /** Cancels the running upload, which then ends CANCELLED. */
    fun cancelActiveTransfer() {
        activeCall?.cancel()
    }

    /**
     * The name comes from the provider's display name, then from the Uri's last path segment, then
     * falls back to "file". A row whose name is null also falls through to the later choices.
     */
    private fun displayName(uri: Uri): String =
        context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use {
            if (it.moveToFirst()) it.getString(0) else null
        } ?: uri.lastPathSegment ?: "file"
}
