package com.velnovio.android.data.remote.dto

import kotlinx.serialization.Serializable

/** Body sent when requesting a pairing. */
@Serializable
data class PairRequestDto(
    val pairing_token: String,
    val android_device_id: String,
    val android_device_name: String
)
