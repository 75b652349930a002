/*
 * Snapshot of one clipboard sync: a text preview, its direction and timestamp.
 */
package com.velnovio.android.domain.model

data class ClipboardSyncStatus(
    val preview: String,
    val direction: ClipboardDirection,
    val timestamp: Long
)
