package com.velnovio.android.domain.model

import kotlinx.serialization.Serializable

/**
 * What the PC's pairing QR code holds: where to reach it and the one-time pairing token.
 */
@Serializable
data class QrPairingPayload(
    val ip: String,
    val port: Int,
    val pairing_token: String
)
