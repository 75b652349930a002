/*
 * Serializable message wrapper pairing a string type tag with an optional JSON payload.
 */
package com.velnovio.android.data.remote.websocket

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

@Serializable
data class WsEnvelope(
    val type: String,
    val payload: JsonElement? = null,
)
