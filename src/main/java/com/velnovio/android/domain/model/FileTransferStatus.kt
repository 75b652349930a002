/*
 * Progress record for one file transfer; both byte counts default to zero when omitted.
 */
package com.velnovio.android.domain.model

data class FileTransferStatus(
    val fileName: String,
    val direction: FileTransferDirection,
    val state: FileTransferState,
    val timestamp: Long,
    val bytesTransferred: Long = 0L,
    val totalBytes: Long = 0L
)
