/*
 * Stand-in for the WebRTC signalling relay (a server the app reaches when the PC's LAN address
 * fails). One relay on a fixed loopback port, the one stubs/res/values/strings.xml names as
 * `webrtc_signaling_url`: it listens while any PcStandIn is up, and every PcStandIn stands behind
 * it. It upgrades /signal only for an auth token some PcStandIn issued (403 otherwise) and hands
 * each envelope to the PcStandIn that paired its device_id, sending that PC's reply back.
 */
package com.velnovio.stubs

import java.net.InetAddress
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import mockwebserver3.Dispatcher
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import mockwebserver3.RecordedRequest
import okhttp3.WebSocket
import okhttp3.WebSocketListener

internal object SignalingRelayStandIn {
    /** The port stubs/res/values/strings.xml names. */
    private const val PORT = 47_100

    private val json = Json { ignoreUnknownKeys = true }
    private val pcs = mutableSetOf<PcStandIn>()
    private var server: MockWebServer? = null

    /** [pc] stands behind the relay from now on; the relay starts with the first one. */
    @Synchronized
    fun join(pc: PcStandIn) {
        if (server == null) {
            server = MockWebServer().apply {
                dispatcher = relayDispatcher
                start(InetAddress.getByName("127.0.0.1"), PORT)
            }
        }
        pcs += pc
    }

    /** [pc] is gone; the relay stops with the last one, freeing the port. */
    @Synchronized
    fun leave(pc: PcStandIn) {
        if (!pcs.remove(pc) || pcs.isNotEmpty()) return
        server?.close()
        server = null
    }

    @Synchronized
    private fun pcFor(predicate: (PcStandIn) -> Boolean) = pcs.firstOrNull(predicate)

    private val relayDispatcher = object : Dispatcher() {
        override fun dispatch(request: RecordedRequest): MockResponse {
            if (request.url.encodedPath != "/signal") return MockResponse.Builder().code(404).build()
            val token = request.headers["Sec-WebSocket-Protocol"].orEmpty()
            pcFor { it.issued(token) } ?: return MockResponse.Builder().code(403).build()
            return MockResponse.Builder().webSocketUpgrade(relayListener).build()
        }
    }

    private val relayListener = object : WebSocketListener() {
        override fun onMessage(webSocket: WebSocket, text: String) {
            val envelope = runCatching { json.parseToJsonElement(text).jsonObject }.getOrNull() ?: return
            val type = envelope["type"]?.jsonPrimitive?.contentOrNull ?: return
            val payload = envelope["payload"] as? JsonObject ?: return
            val deviceId = payload["device_id"]?.jsonPrimitive?.contentOrNull ?: return
            pcFor { deviceId in it.deviceIds() }?.signal(deviceId, type, payload)?.let(webSocket::send)
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(code, null)
        }
    }
}
