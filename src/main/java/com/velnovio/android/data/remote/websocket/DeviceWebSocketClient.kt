package com.velnovio.android.data.remote.websocket

import com.velnovio.android.domain.model.PairedDevice
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.json.Json
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import timber.log.Timber
import kotlin.random.Random

private const val BASE_BACKOFF_MS = 1_000L

private const val MAX_BACKOFF_MS = 30_000L

/**
 * WebSocket close code the host sends when this device has been unpaired.
 * Application-defined range 4000–4999.
 *
 * The client treats this as terminal: it does NOT reconnect.
 */
const val UNPAIRED_CLOSE_CODE = 4001

/**
 * The host rejected the upgrade with HTTP 403 - the presented token is no
 * longer valid (stale/unknown token). Like [UNPAIRED_CLOSE_CODE],
 * this is NOT a transient failure: OkHttp reports it via `onFailure`, not
 * `onClosed`, so without an explicit check the generic reconnect-with-backoff
 * path would retry forever against a connection that can never succeed.
 */
private const val HTTP_FORBIDDEN = 403

/**
 * A single long-lived outbound client connection to one paired host.
 *
 * Maintains exactly one [WebSocket] at a time and reconnects with bounded
 * exponential backoff + jitter on failure.
 */
class DeviceWebSocketClient(
    private val device: PairedDevice,
    private val httpClient: OkHttpClient,
    private val json: Json,
    private val scope: CoroutineScope,
) {
    private val _state = MutableStateFlow<ConnectionState>(ConnectionState.Idle)
    val state: StateFlow<ConnectionState> = _state.asStateFlow()

    private val _incoming = MutableSharedFlow<WsEnvelope>(
        replay = 0,
        extraBufferCapacity = 16,
    )
    val incoming: SharedFlow<WsEnvelope> = _incoming.asSharedFlow()

    @Volatile private var stopped = true
    private var webSocket: WebSocket? = null
    private var reconnectJob: Job? = null
    private var attempt = 0

    /** Begin connecting. Idempotent. */
    fun start() {
        if (!stopped) return
        stopped = false
        attempt = 0
        connect()
    }

    /** Tear down the connection and stop reconnecting. */
    fun stop() {
        stopped = true
        reconnectJob?.cancel()
        reconnectJob = null
        webSocket?.close(1000, "client stopping")
        webSocket = null
        _state.value = ConnectionState.Idle
    }

    /** Cancel a pending backoff and reconnect immediately. */
    fun retryNow() {
        if (stopped) return
        if (_state.value is ConnectionState.Reconnecting) {
            reconnectJob?.cancel()
            connect()
        }
    }

    /** Send an envelope. Returns false if not currently connected. */
    fun send(envelope: WsEnvelope): Boolean {
        val ws = webSocket ?: return false
        return ws.send(json.encodeToString(WsEnvelope.serializer(), envelope))
    }

    private fun connect() {
        _state.value = ConnectionState.Connecting
        val url = "ws://${device.ipAddress}:${device.port}/ws"
        val request = Request.Builder()
            .url(url)
            .header("Sec-WebSocket-Protocol", device.authToken)
            .build()
        webSocket = httpClient.newWebSocket(request, listener)
    }

    private val listener = object : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            Timber.i("WebSocket connected to %s", device.deviceName)
            attempt = 0
            _state.value = ConnectionState.Connected()
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            runCatching { json.decodeFromString(WsEnvelope.serializer(), text) }
                .onSuccess {
                    Timber.i("Received %s message from %s", it.type, device.deviceName)
                    _incoming.tryEmit(it)
                }
                .onFailure { Timber.w(it, "Failed to parse WS message from %s", device.deviceName) }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            // Answer the host's close so that onClosed follows.
            webSocket.close(code, null)
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
            Timber.i("WebSocket closed for %s: %d %s", device.deviceName, code, reason)
            if (isReplaced(webSocket)) return
            if (code == UNPAIRED_CLOSE_CODE) {
                // Host dropped the device - do NOT reconnect.
                Timber.w("Device %s was unpaired by the host - not reconnecting", device.deviceName)
                stopped = true
                reconnectJob?.cancel()
                reconnectJob = null
                this@DeviceWebSocketClient.webSocket = null
                _state.value = ConnectionState.Unpaired
                return
            }
            scheduleReconnect()
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            if (isReplaced(webSocket)) return
            // A 403 from the upgrade (stale/unknown token) is NOT transient -
            // reconnecting would never succeed. Stop hard, like the 4001 case,
            // but report it as Failed rather than Unpaired.
            if (response?.code == HTTP_FORBIDDEN) {
                Timber.w(
                    "Server rejected %s with 403 Forbidden " +
                        "(stale/unknown token) - aborting, will not retry",
                    device.deviceName,
                )
                stopped = true
                reconnectJob?.cancel()
                reconnectJob = null
                this@DeviceWebSocketClient.webSocket = null
                _state.value = ConnectionState.Failed("Rejected by server (403)")
                return
            }
            Timber.w(t, "WebSocket failure for %s", device.deviceName)
            scheduleReconnect()
        }
    }

    /** True for a socket that a stop() and start() since have replaced with a newer one. */
    private fun isReplaced(socket: WebSocket): Boolean = webSocket.let { it != null && it !== socket }

    private fun scheduleReconnect() {
        if (stopped) return
        webSocket = null
        val exp = minOf((1L shl minOf(attempt++, 5)) * BASE_BACKOFF_MS, MAX_BACKOFF_MS)
        val jittered = exp + Random.nextLong(0, exp / 4 + 1)
        _state.value = ConnectionState.Reconnecting(attempt, jittered)
        reconnectJob = scope.launch {
            delay(jittered)
            if (isActive && !stopped) connect()
        }
    }
}
