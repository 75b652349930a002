/*
 * Runs the WebRTC fallback link as a small state machine published through connectionState.
 * connect moves from Idle to Connecting, builds the peer connection and its data channel, then
 * opens the signalling socket with the device token as the WebSocket subprotocol. When the socket
 * opens, an offer goes out, and the answer and ICE candidates that come back are applied to the
 * peer connection. The peer observer turns CONNECTED into Connected, and FAILED or CLOSED into
 * Failed. Screen sharing adds a capture-backed video track to the live peer connection, which
 * triggers renegotiation and a fresh offer, and both disconnect and fail end in close, which
 * releases every handle.
 */
package com.velnovio.android.data.remote.webrtc

import android.content.Context
import android.content.Intent
import android.media.projection.MediaProjection
import com.velnovio.android.R
import com.velnovio.android.data.local.SecureTokenStore
import com.velnovio.android.data.remote.websocket.ConnectionState
import com.velnovio.android.data.remote.websocket.WsEnvelope
import com.velnovio.android.di.WebSocketHttpClient
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.webrtc.DataChannel
import org.webrtc.EglBase
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.RtpReceiver
import org.webrtc.RtpSender
import org.webrtc.ScreenCapturerAndroid
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription
import org.webrtc.SurfaceTextureHelper
import org.webrtc.VideoSource
import timber.log.Timber

/**
 * These are the capture size and frame rate passed to startCapture, so the screen is requested at
 * 1280×720 and 30 frames per second.
 */
private const val SCREEN_WIDTH = 1280
private const val SCREEN_HEIGHT = 720
private const val SCREEN_FPS = 30

/**
 * The remote path to a PC when the LAN socket fails: a WebRTC peer connection with a data
 * channel, negotiated through the signalling relay named by `webrtc_signaling_url`, which also
 * carries the shared screen as a video track.
 */
@Singleton
class WebRtcManager @Inject constructor(
    @ApplicationContext private val context: Context,
    private val secureTokenStore: SecureTokenStore,
    @param:WebSocketHttpClient private val httpClient: OkHttpClient,
    private val json: Json,
) {
    /**
     * The state starts as Idle. It is written by connect, fail, disconnect and the peer observer's
     * callback, and others read it only through connectionState.
     */
    private val _connectionState = MutableStateFlow<ConnectionState>(ConnectionState.Idle)
    val connectionState: StateFlow<ConnectionState> = _connectionState.asStateFlow()

    /** The device the remote path was last asked to connect. */
    @Volatile var deviceId: String? = null
        /**
         * It is set only inside connect and read when building the offer and ICE payloads, so
         * every signal names the device being connected.
         */
        private set
    /**
     * The handles below are created in connect or startScreenShare and set back to null by close
     * or stopScreenShare, so null means that part is not running.
     */
    private var signaling: WebSocket? = null
    private var eglBase: EglBase? = null
    private var factory: PeerConnectionFactory? = null
    private var peerConnection: PeerConnection? = null
    private var dataChannel: DataChannel? = null
    private var screenCapturer: ScreenCapturerAndroid? = null
    private var screenSource: VideoSource? = null
    private var screenTextureHelper: SurfaceTextureHelper? = null
    private var screenSender: RtpSender? = null

    /**
     * It returns at once while a connection is being made or held, so repeated calls never build a
     * second peer connection, while Idle or Failed start over. The state becomes Connecting before
     * any check, so a missing URL or token shows up as Failed rather than as a silent return.
     */
    @Synchronized
    fun connect(deviceId: String) {
        val state = _connectionState.value
        if (state is ConnectionState.Connecting || state is ConnectionState.Connected) return
        _connectionState.value = ConnectionState.Connecting
        this.deviceId = deviceId
        val url = context.getString(R.string.webrtc_signaling_url)
        // A blank resource value means no relay is set up, and the attempt ends in Failed.
        if (url.isBlank()) return fail("No WebRTC signalling URL is configured")
        val token = secureTokenStore.load(deviceId) ?: return fail("No stored token for device $deviceId")
        try {
            // The peer connection exists before the socket opens, so the offer sent from onOpen
            // always has a connection to work on.
            createPeerConnection()
        } catch (e: Throwable) {
            // The engine is native code: it loads only on a device.
            Timber.w(e, "WebRTC engine could not load")
            return fail("WebRTC engine unavailable: ${e.message ?: e.javaClass.simpleName}")
        }
        // The stored device token is carried in the subprotocol header of the WebSocket upgrade
        // request.
        val request = Request.Builder().url(url).header("Sec-WebSocket-Protocol", token).build()
        // The socket is kept here so that onFailure can compare by identity and ignore failures
        // from sockets that are no longer current.
        signaling = httpClient.newWebSocket(request, signalingListener)
    }

    /** Adds the screen, captured with the MediaProjection consent in [permissionData], as a video track. */
    @Synchronized
    fun startScreenShare(permissionData: Intent) {
        // Without a peer connection it only logs, and nothing is captured.
        val pc = peerConnection ?: return Timber.w("startScreenShare: no peer connection")
        val pcFactory = factory ?: return
        // The projection callback only logs when the system ends the projection.
        val capturer = ScreenCapturerAndroid(permissionData, object : MediaProjection.Callback() {
            override fun onStop() {
                Timber.i("MediaProjection stopped")
            }
        })
        val helper = SurfaceTextureHelper.create("ScreenCapture", eglBase?.eglBaseContext)
        // The argument true marks this source as a screencast.
        val source = pcFactory.createVideoSource(true)
        // initialize wires the helper's surface to the source's capturer observer, so captured
        // frames flow into the track created below.
        capturer.initialize(helper, context, source.capturerObserver)
        capturer.startCapture(SCREEN_WIDTH, SCREEN_HEIGHT, SCREEN_FPS)
        // Adding a track makes the peer connection call onRenegotiationNeeded, which sends a new
        // offer over the relay.
        screenSender = pc.addTrack(pcFactory.createVideoTrack("screen", source), listOf("screen"))
        // The handles are stored after capture has started, and stopScreenShare releases them.
        screenCapturer = capturer
        screenSource = source
        screenTextureHelper = helper
    }

    /**
     * When no share is running, every handle is null and nothing happens. disconnect calls this
     * before close, so the track is removed while the peer connection still exists.
     */
    @Synchronized
    fun stopScreenShare() {
        screenCapturer?.let {
            // Any exception from stopCapture is swallowed, so dispose and the releases below still
            // run.
            runCatching { it.stopCapture() }
            it.dispose()
        }
        // removeTrack needs the live connection, so after close peerConnection is null and the
        // removal is skipped.
        screenSender?.let { peerConnection?.removeTrack(it) }
        screenSource?.dispose()
        screenTextureHelper?.dispose()
        screenCapturer = null
        screenSender = null
        screenSource = null
        screenTextureHelper = null
    }

    /** Closes the relay and the peer connection, back to Idle. */
    @Synchronized
    fun disconnect() {
        stopScreenShare()
        close()
        _connectionState.value = ConnectionState.Idle
    }

    /**
     * Teardown runs before the state change, so anyone reacting to Failed finds the handles
     * already released.
     */
    private fun fail(message: String) {
        Timber.w("WebRTC fallback failed: %s", message)
        close()
        _connectionState.value = ConnectionState.Failed(message)
    }

    /**
     * It tears down in dependency order: signalling first so no more answers or candidates arrive,
     * then the channel and the connection, then the factory that made them, and the EGL context
     * last. Code 1000 is the WebSocket normal-closure status.
     */
    private fun close() {
        signaling?.close(1000, "closing")
        signaling = null
        dataChannel?.dispose()
        dataChannel = null
        peerConnection?.dispose()
        peerConnection = null
        factory?.dispose()
        factory = null
        eglBase?.release()
        eglBase = null
    }

    private fun createPeerConnection() {
        // This runs on every connect, because close disposes the factory and the EGL context and
        // they must be created again.
        PeerConnectionFactory.initialize(
            PeerConnectionFactory.InitializationOptions.builder(context).createInitializationOptions(),
        )
        eglBase = EglBase.create()
        val pcFactory = PeerConnectionFactory.builder().createPeerConnectionFactory()
        factory = pcFactory
        // The ICE server list is empty, so the connection has no STUN or TURN servers to gather
        // candidates from.
        val config = PeerConnection.RTCConfiguration(emptyList())
        // createPeerConnection returns null when it fails, and the throw turns that into the
        // engine-unavailable Failed state in connect.
        val pc = pcFactory.createPeerConnection(config, peerObserver)
            ?: throw IllegalStateException("PeerConnection could not be created")
        peerConnection = pc
        // The channel is created before the first offer, so that offer's SDP already describes it.
        dataChannel = pc.createDataChannel("velnovio", DataChannel.Init())
    }

    /**
     * When the socket is gone this does nothing, so signals produced after close are dropped.
     */
    private fun sendSignal(type: String, payload: kotlinx.serialization.json.JsonObject) {
        signaling?.send(json.encodeToString(WsEnvelope.serializer(), WsEnvelope(type, payload)))
    }

    /**
     * The created SDP is set as the local description and sent in the same callback. A failure to
     * set it is only logged, and the webrtc_offer envelope carrying device_id and sdp is sent
     * anyway.
     */
    private fun offer() {
        val pc = peerConnection ?: return
        pc.createOffer(object : SdpAdapter() {
            override fun onCreateSuccess(sdp: SessionDescription) {
                pc.setLocalDescription(SdpAdapter(), sdp)
                sendSignal("webrtc_offer", buildJsonObject {
                    put("device_id", deviceId)
                    put("sdp", sdp.description)
                })
            }
        }, MediaConstraints())
    }

    /**
     * OkHttp calls these methods on its own socket thread, and they do not take the manager's
     * lock.
     */
    private val signalingListener = object : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            Timber.i("WebRTC signalling relay connected")
            // Opening the relay is the cue to start negotiation.
            offer()
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            // Messages that fail to parse, have no object payload, or arrive after close are
            // dropped silently.
            val envelope = runCatching { json.decodeFromString(WsEnvelope.serializer(), text) }.getOrNull() ?: return
            val payload = envelope.payload?.jsonObject ?: return
            val pc = peerConnection ?: return
            // Only answer and ICE messages are handled. For ICE, missing fields default to a null
            // sdp_mid, an sdp_mline_index of 0 and an empty candidate string.
            when (envelope.type) {
                "webrtc_answer" -> payload["sdp"]?.jsonPrimitive?.contentOrNull?.let {
                    // An answer without a string sdp field is ignored.
                    pc.setRemoteDescription(SdpAdapter(), SessionDescription(SessionDescription.Type.ANSWER, it))
                }
                "webrtc_ice" -> pc.addIceCandidate(
                    IceCandidate(
                        payload["sdp_mid"]?.jsonPrimitive?.contentOrNull,
                        payload["sdp_mline_index"]?.jsonPrimitive?.intOrNull ?: 0,
                        payload["candidate"]?.jsonPrimitive?.contentOrNull.orEmpty(),
                    ),
                )
            }
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            // A failure from a socket that close has already cleared or replaced does not change
            // the state.
            if (signaling === webSocket) fail("Signalling relay unreachable: ${t.message}")
        }
    }

    private val peerObserver = object : PeerConnection.Observer {
        // The overall peer state alone drives connectionState. Connected is flagged isRemote,
        // which sets it apart from the LAN link.
        override fun onConnectionChange(newState: PeerConnection.PeerConnectionState) {
            Timber.i("WebRTC peer connection %s", newState)
            when (newState) {
                PeerConnection.PeerConnectionState.CONNECTED ->
                    _connectionState.value = ConnectionState.Connected(isRemote = true)
                // FAILED and CLOSED both map to Failed with the lowercase state name, for example
                // "Peer connection closed".
                PeerConnection.PeerConnectionState.FAILED,
                PeerConnection.PeerConnectionState.CLOSED ->
                    _connectionState.value = ConnectionState.Failed("Peer connection ${newState.name.lowercase()}")
                else -> Unit
            }
        }

        // Each local candidate is sent to the relay as webrtc_ice, using the same field names that
        // onMessage reads back.
        override fun onIceCandidate(candidate: IceCandidate) {
            sendSignal("webrtc_ice", buildJsonObject {
                put("device_id", deviceId)
                put("candidate", candidate.sdp)
                put("sdp_mid", candidate.sdpMid)
                put("sdp_mline_index", candidate.sdpMLineIndex)
            })
        }

        // When no relay socket exists yet, the offer is skipped here, and onOpen sends the first
        // one instead.
        override fun onRenegotiationNeeded() {
            if (signaling != null) offer()
        }

        // The remaining callbacks are not used.
        override fun onSignalingChange(state: PeerConnection.SignalingState) = Unit
        override fun onIceConnectionChange(state: PeerConnection.IceConnectionState) = Unit
        override fun onIceConnectionReceivingChange(receiving: Boolean) = Unit
        override fun onIceGatheringChange(state: PeerConnection.IceGatheringState) = Unit
        override fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>) = Unit
        override fun onAddStream(stream: MediaStream) = Unit
        override fun onRemoveStream(stream: MediaStream) = Unit
        override fun onDataChannel(channel: DataChannel) = Unit
        override fun onAddTrack(receiver: RtpReceiver, streams: Array<out MediaStream>) = Unit
    }

    /** An SdpObserver that only logs failures. */
    private open class SdpAdapter : SdpObserver {
        /**
         * Subclasses override only the callbacks they need, as offer does with onCreateSuccess.
         */
        override fun onCreateSuccess(sdp: SessionDescription) = Unit
        override fun onSetSuccess() = Unit
        override fun onCreateFailure(error: String?) = Timber.w("SDP create failed: %s", error)
        override fun onSetFailure(error: String?) = Timber.w("SDP set failed: %s", error)
    }
}
