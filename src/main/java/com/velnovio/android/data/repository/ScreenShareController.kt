package com.velnovio.android.data.repository

import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * As a singleton, every injected user shares one sharing state.
 */
@Singleton
class ScreenShareController @Inject constructor() {
    private val _isSharing = MutableStateFlow(false)
    /**
     * Read-only view; setSharing is the only writer.
     */
    val isSharing: StateFlow<Boolean> = _isSharing.asStateFlow()

    fun setSharing(sharing: Boolean) {
        _isSharing.value = sharing
    }
}
