package com.velnovio.android.data.remote.dto

import kotlinx.serialization.Serializable

/** Success body returned for a pairing request. */
@Serializable
data class PairResponseDto(
    val device_id: String,
    val auth_token: String,
    val host_device_name: String
)
