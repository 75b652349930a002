package com.velnovio.android.data.remote.websocket

sealed interface ConnectionState {
    data object Idle : ConnectionState
    data object Connecting : ConnectionState
    data class Connected(val isRemote: Boolean = false) : ConnectionState
    data class Reconnecting(val attempt: Int, val delayMs: Long) : ConnectionState
    data class Failed(val message: String) : ConnectionState
    /** Terminal state: the host unpaired this device. No reconnect will be attempted. */
    data object Unpaired : ConnectionState
}
