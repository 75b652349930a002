package com.velnovio.android.data.repository

import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.provider.OpenableColumns

import java.io.IOException

import okhttp3.MediaType
import okhttp3.RequestBody

import okio.Buffer
import okio.BufferedSink
import okio.source

/**
 * Streams the bytes behind a `content://` [Uri] to an OkHttp request without loading
 * them into RAM first.
 *
 * Length is resolved via [android.provider.OpenableColumns.SIZE]. When the provider
 * doesn't report one, [contentLength] returns `-1`, which OkHttp treats as
 * "unknown — use chunked transfer encoding". The progress callback is keyed on
 * actual bytes written rather than on a declared length.
 */
internal class ContentUriRequestBody(
    private val context: Context,
    private val uri: Uri,
    private val mediaType: MediaType?,
) : RequestBody() {

    /** Called with (bytesWrittenSoFar) as the body streams out. May be null. */
    var onProgress: ((Long) -> Unit)? = null

    override fun contentType(): MediaType? = mediaType

    override fun contentLength(): Long {
        // A null cursor gives -1, which makes OkHttp send the body chunked. Every call runs a
        // fresh provider query.
        val cursor: Cursor = context.contentResolver.query(uri, null, null, null, null)
            ?: return -1L
        return cursor.use {
            val sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE)
            // A missing SIZE column, an empty cursor or a null size all give -1.
            if (sizeIndex >= 0 && cursor.moveToFirst() && !cursor.isNull(sizeIndex)) {
                cursor.getLong(sizeIndex)
            } else {
                -1L
            }
        }
    }

    @Throws(IOException::class)
    override fun writeTo(sink: BufferedSink) {
        // A provider returning no stream raises IllegalStateException, not IOException.
        val stream = context.contentResolver.openInputStream(uri)
            ?: throw IllegalStateException("Could not open content URI $uri")
        // use closes the source and the underlying stream even when a read or write throws.
        stream.source().use { source ->
            var totalWritten = 0L
            val buffer = Buffer()
            // Each read pulls at most CHUNK_SIZE bytes, and writing moves them out of the buffer,
            // so memory stays at about one chunk.
            var read = source.read(buffer, CHUNK_SIZE)
            while (read != -1L) {
                sink.write(buffer, read)
                totalWritten += read
                // The callback receives the running total, not the chunk size, e.g. 8192, 16384,
                // then 20000 for a 20000-byte file when every read is full.
                onProgress?.invoke(totalWritten)
                read = source.read(buffer, CHUNK_SIZE)
            }
        }
    }

    companion object {
        /** Bytes read per chunk (8 KiB). */
        private const val CHUNK_SIZE = 8192L
    }
}
