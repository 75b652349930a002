/*
 * Defines the errors pairing can raise; every case here passes retryable true, and HostUnreachable
 * and Unknown keep the original throwable as their cause.
 */
package com.velnovio.android.data.remote

/** Errors raised while pairing. */
sealed class PairingException(message: String, val retryable: Boolean) : Exception(message) {
    class HostUnreachable(cause: Throwable) : PairingException(
        "Could not reach the Windows PC. Check that it's on the same Wi-Fi network.", true
    ) { init { initCause(cause) } }

    class TokenExpiredOrUsed(detail: String) : PairingException(detail, true)

    class InvalidPayload(detail: String) : PairingException(detail, true)

    class ServerError(detail: String) : PairingException(detail, true)

    /**
     * The message embeds cause.message, which reads as "null" when the cause has none.
     */
    class Unknown(cause: Throwable) : PairingException(
        "Unexpected error while pairing: ${cause.message}", true
    ) { init { initCause(cause) } }
}
