/*
 * Stand-in for the paired PC (the desktop companion is a host program, not part of this app).
 * Built on OkHttp's mockwebserver3: it issues pairing tokens and prints the QR payload, answers
 * POST /pairing/pair, upgrades /ws for the tokens it issued, records every envelope it receives
 * and can send any, stores /files/upload bodies and receives the webcam's UDP datagrams.
 * Behind the signalling relay stand-in it records its devices' WebRTC signals and answers their
 * offers. Tests and the start use it in-process; `main` runs it on its own.
 */
package com.velnovio.stubs

import java.io.Closeable
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.security.SecureRandom
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import mockwebserver3.Dispatcher
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import mockwebserver3.RecordedRequest
import mockwebserver3.SocketEffect
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString.Companion.toByteString

class PcStandIn(val name: String = "Stand-in PC") : Closeable {
    /** One envelope received over a device's socket. */
    data class Received(val deviceId: String, val type: String, val payload: JsonObject?)

    private val json = Json { ignoreUnknownKeys = true }
    private val random = SecureRandom()
    private var server: MockWebServer? = null
    @Volatile private var down = false
    private val pairingTokens = ConcurrentHashMap.newKeySet<String>()
    /** Auth token → device id, for the devices paired with this PC. */
    private val devices = ConcurrentHashMap<String, String>()
    private val sockets = ConcurrentHashMap<String, WebSocket>()

    /** The bodies of every pairing request, as sent. */
    val pairRequests = CopyOnWriteArrayList<JsonObject>()
    /** The token of every /ws upgrade request, accepted or refused, in order. */
    val upgrades = CopyOnWriteArrayList<String>()
    val received = CopyOnWriteArrayList<Received>()
    /** Stored uploads by file name. */
    val uploads = ConcurrentHashMap<String, ByteArray>()
    /** When set, upload bodies are read at this many bytes per 100 ms. */
    @Volatile var uploadBytesPer100Ms = 0L

    private val udp = DatagramSocket(0, InetAddress.getLoopbackAddress())
    val udpPort: Int get() = udp.localPort
    /** The payload of every datagram received on [udpPort], in order. */
    val datagrams = CopyOnWriteArrayList<ByteArray>()

    init {
        thread(isDaemon = true, name = "pc-stand-in-udp") {
            val buffer = ByteArray(65_535)
            while (!udp.isClosed) {
                val packet = DatagramPacket(buffer, buffer.size)
                runCatching { udp.receive(packet) }.onSuccess { datagrams += buffer.copyOf(packet.length) }
            }
        }
    }

    val port: Int get() = checkNotNull(server).port

    /** Listens on 127.0.0.1 (on [port] when given), or comes back up after [stop]. */
    fun start(port: Int = 0): PcStandIn {
        if (server == null) {
            server = MockWebServer().apply {
                dispatcher = pcDispatcher
                start(InetAddress.getByName("127.0.0.1"), port)
            }
        }
        down = false
        SignalingRelayStandIn.join(this)
        return this
    }

    /** Comes back up listening on another port, like a PC that got a new address. */
    fun moveTo(port: Int = 0): PcStandIn {
        server?.close()
        server = null
        return start(port)
    }

    /**
     * Goes down like a PC that leaves its network: it closes its sockets and drops every new
     * connection, but stays behind the signalling relay.
     */
    fun stop() {
        down = true
        sockets.values.forEach { it.close(1001, "going away") }
        sockets.clear()
    }

    override fun close() {
        stop()
        SignalingRelayStandIn.leave(this)
        server?.close()
        udp.close()
    }

    /** Makes a one-time pairing token and returns the QR payload that carries it. */
    fun qrPayload(): String {
        val token = newToken()
        pairingTokens += token
        return buildJsonObject {
            put("ip", "127.0.0.1")
            put("port", port)
            put("pairing_token", token)
        }.toString()
    }

    fun deviceIds(): Set<String> = devices.values.toSet()

    /** Sends an envelope to every connected device. */
    fun send(type: String, payload: JsonElement? = null) {
        val text = envelope(type, payload)
        sockets.values.forEach { it.send(text) }
    }

    private fun envelope(type: String, payload: JsonElement?) = buildJsonObject {
        put("type", type)
        if (payload != null) put("payload", payload)
    }.toString()

    /** Unpairs a device: its token stops working and its socket is closed with 4001. */
    fun unpair(deviceId: String) {
        devices.entries.removeIf { it.value == deviceId }
        sockets.remove(deviceId)?.close(4001, "unpaired")
    }

    /** Forgets a device's token without telling it, so its next upgrade gets 403. */
    fun forget(deviceId: String) {
        devices.entries.removeIf { it.value == deviceId }
    }

    fun received(type: String): List<Received> = received.filter { it.type == type }

    internal fun issued(authToken: String) = devices.containsKey(authToken)

    /**
     * A WebRTC signal from [deviceId] that the relay hands on: it is recorded, and an offer gets the
     * envelope of an answer that accepts each offered section.
     */
    internal fun signal(deviceId: String, type: String, payload: JsonObject): String? {
        received += Received(deviceId, type, payload)
        val offer = payload["sdp"]?.jsonPrimitive?.contentOrNull
        if (type != "webrtc_offer" || offer == null) return null
        val lines = offer.lines().filter { it.isNotEmpty() && !it.startsWith("a=msid:") }
        val answer = lines.joinToString("\r\n", postfix = "\r\n") {
            when (it) {
                "a=sendonly" -> "a=recvonly"
                "a=recvonly" -> "a=sendonly"
                "a=setup:actpass" -> "a=setup:active"
                else -> it
            }
        }
        return envelope("webrtc_answer", buildJsonObject { put("device_id", deviceId); put("sdp", answer) })
    }

    private fun newToken() = ByteArray(16).also(random::nextBytes).toByteString().hex()

    private fun error(code: Int, error: String, detail: String) = MockResponse.Builder()
        .code(code)
        .body(buildJsonObject { put("error", error); put("detail", detail) }.toString())
        .build()

    private val pcDispatcher = object : Dispatcher() {
        private val dropped = MockResponse.Builder().onRequestStart(SocketEffect.CloseSocket()).build()

        override fun peek(): MockResponse {
            val rate = uploadBytesPer100Ms
            return if (down) dropped
            else if (rate > 0) MockResponse.Builder().throttleBody(rate, 100, TimeUnit.MILLISECONDS).build()
            else super.peek()
        }

        override fun dispatch(request: RecordedRequest): MockResponse = if (down) dropped else when (request.url.encodedPath) {
            "/pairing/pair" -> pair(request)
            "/ws" -> upgrade(request)
            "/files/upload" -> upload(request)
            else -> MockResponse.Builder().code(404).build()
        }
    }

    private fun pair(request: RecordedRequest): MockResponse {
        val body = runCatching { json.parseToJsonElement(request.body!!.utf8()).jsonObject }.getOrNull()
            ?: return error(400, "bad_request", "The pairing request could not be read.")
        pairRequests += body
        val token = body["pairing_token"]?.jsonPrimitive?.contentOrNull
        if (token == null || !pairingTokens.remove(token)) {
            return error(410, "token_invalid", "This pairing code has expired or was already used.")
        }
        val deviceId = UUID.randomUUID().toString()
        val authToken = newToken()
        devices[authToken] = deviceId
        return MockResponse.Builder().code(200).body(
            buildJsonObject {
                put("device_id", deviceId)
                put("auth_token", authToken)
                put("host_device_name", name)
            }.toString(),
        ).build()
    }

    private fun upgrade(request: RecordedRequest): MockResponse {
        val token = request.headers["Sec-WebSocket-Protocol"].orEmpty()
        upgrades += token
        val deviceId = devices[token] ?: return MockResponse.Builder().code(403).build()
        return MockResponse.Builder().webSocketUpgrade(object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                sockets[deviceId] = webSocket
                webSocket.send("""{"type":"hello","payload":{"name":"$name"}}""")
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                val envelope = runCatching { json.parseToJsonElement(text).jsonObject }.getOrNull() ?: return
                val type = envelope["type"]?.jsonPrimitive?.contentOrNull ?: return
                received += Received(deviceId, type, envelope["payload"] as? JsonObject)
            }

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                webSocket.close(code, null)
                sockets.remove(deviceId, webSocket)
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                sockets.remove(deviceId, webSocket)
            }
        }).build()
    }

    private fun upload(request: RecordedRequest): MockResponse {
        val token = request.headers["Authorization"]?.removePrefix("Bearer ")
        if (token == null || !devices.containsKey(token)) return error(401, "unauthorized", "Unknown device token.")
        val name = request.url.queryParameter("name") ?: return error(400, "bad_request", "No file name.")
        if (request.failure != null) return MockResponse.Builder().code(400).build()
        uploads[name] = request.body?.toByteArray() ?: ByteArray(0)
        return MockResponse.Builder().code(200).body("""{"stored":"$name"}""").build()
    }
}

/** Runs the stand-in on its own: `PcStandInKt [port]`, then scan (or paste) the printed payload. */
fun main(args: Array<String>) {
    val pc = PcStandIn().start(args.firstOrNull()?.toInt() ?: 0)
    println(pc.qrPayload())
    Thread.currentThread().join()
}
