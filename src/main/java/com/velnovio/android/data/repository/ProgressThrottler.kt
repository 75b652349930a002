package com.velnovio.android.data.repository

/**
 * Throttles file-transfer progress callbacks.
 */
internal class ProgressThrottler(private val minIntervalMs: Long = 150) {
    /**
     * Starting at zero makes the first call emit.
     */
    private var lastEmitMs = 0L

    // Always emits once the transfer is complete; otherwise at most once per interval.
    fun shouldEmit(bytesTransferred: Long, totalBytes: Long): Boolean {
        val now = System.currentTimeMillis()
        // Completion counts only when totalBytes is positive, so zero or unknown totals are
        // throttled by time alone.
        if ((totalBytes > 0L && bytesTransferred >= totalBytes) || now - lastEmitMs >= minIntervalMs) {
            lastEmitMs = now
            return true
        }
        return false
    }
}
