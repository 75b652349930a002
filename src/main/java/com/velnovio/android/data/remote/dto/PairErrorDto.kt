/*
 * Holds an error body of two strings; kotlinx decoding fails if either field is missing.
 */
package com.velnovio.android.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class PairErrorDto(
    val error: String,
    val detail: String
)
