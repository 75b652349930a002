package com.velnovio.android.domain.model

/**
 * Represents the current media playback state.
 */
data class MediaState(
    val title: String?,
    val artist: String?,
    val appName: String?,
    val isPlaying: Boolean,
    val volume: Float?,
    val muted: Boolean?
)
