/*
 * A paired device's address, port, auth token and pairing time, keyed by id.
 */
package com.velnovio.android.domain.model

data class PairedDevice(
    val id: String,
    val deviceName: String,
    val ipAddress: String,
    val port: Int,
    val authToken: String,
    val pairedAt: Long
)
