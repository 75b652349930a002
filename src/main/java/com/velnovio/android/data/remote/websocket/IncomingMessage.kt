/*
 * Bundles a WsEnvelope with a device id string as a value-compared data class.
 */
package com.velnovio.android.data.remote.websocket

data class IncomingMessage(val deviceId: String, val envelope: WsEnvelope)
