/*
 * A closed set of pairing screen states: Success carries both device identifiers, and Error says
 * whether a retry is allowed.
 */
package com.velnovio.android.ui.pairing

sealed interface PairingUiState {
    data object Loading : PairingUiState
    data object Scanning : PairingUiState
    data object Pairing : PairingUiState
    data class Success(val deviceId: String, val hostDeviceName: String) : PairingUiState
    data class Error(val message: String, val retryable: Boolean) : PairingUiState
}
