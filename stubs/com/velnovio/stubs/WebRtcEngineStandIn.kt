/*
 * Stand-in for the WebRTC engine (org.webrtc from stream-webrtc-android is native code that loads
 * only on a device): Robolectric shadows for the org.webrtc calls WebRtcManager makes that reach
 * native code, registered for every run in src/test/resources/robolectric.properties. A peer
 * connection's offer describes what it holds (its data channel and each added track); once the
 * local offer and the remote answer are both set it reports CONNECTED; adding or removing a track
 * while connected asks for renegotiation. No media flows: the screen capturer only records the
 * size and frame rate it was started with.
 */
package com.velnovio.stubs

import android.os.Handler
import kotlin.random.Random
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import org.webrtc.DataChannel
import org.webrtc.EglBase
import org.webrtc.MediaConstraints
import org.webrtc.MediaStreamTrack
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.RtpSender
import org.webrtc.ScreenCapturerAndroid
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription
import org.webrtc.SurfaceTextureHelper
import org.webrtc.VideoSource
import org.webrtc.VideoTrack
import org.webrtc.YuvConverter

/** Stands where the engine's native pointers would; the Java side only checks it is not 0. */
private const val HANDLE = 1L

private fun <T> newInstance(type: Class<T>, vararg parameters: ClassParameter<*>): T =
    ReflectionHelpers.callConstructor(type, *parameters)

@Implements(PeerConnectionFactory::class)
class ShadowPeerConnectionFactory {
    @Implementation
    protected fun __constructor__(nativeFactory: Long) = Unit

    @Implementation
    fun createPeerConnection(config: PeerConnection.RTCConfiguration, observer: PeerConnection.Observer): PeerConnection =
        newInstance(PeerConnection::class.java, ClassParameter.from(Long::class.javaPrimitiveType, HANDLE))
            .also { Shadow.extract<ShadowPeerConnection>(it).observer = observer }

    @Implementation
    fun createVideoSource(isScreencast: Boolean) = VideoSource(HANDLE)

    @Implementation
    fun createVideoTrack(id: String, source: VideoSource): VideoTrack =
        VideoTrack(HANDLE).also { Shadow.extract<ShadowMediaStreamTrack>(it).id = id }

    // Nothing is freed here, unlike the real factory, whose dispose releases its native factory.
    @Implementation
    fun dispose() = Unit

    companion object {
        /**
         * No native library is loaded or set up here, unlike the real initialize.
         */
        @JvmStatic
        @Implementation
        fun initialize(options: PeerConnectionFactory.InitializationOptions) = Unit
    }
}

@Implements(PeerConnectionFactory.Builder::class)
class ShadowPeerConnectionFactoryBuilder {
    @Implementation
    fun createPeerConnectionFactory(): PeerConnectionFactory =
        newInstance(PeerConnectionFactory::class.java, ClassParameter.from(Long::class.javaPrimitiveType, HANDLE))
}

@Implements(MediaStreamTrack::class)
class ShadowMediaStreamTrack {
    var id = ""

    @Implementation
    fun id() = id
}

@Implements(RtpSender::class)
class ShadowRtpSender {
    @Implementation
    protected fun __constructor__(nativeRtpSender: Long) = Unit
}

@Implements(PeerConnection::class)
class ShadowPeerConnection {
    lateinit var observer: PeerConnection.Observer

    /** A sender's m= section: its track's kind, id and streams; a removed track leaves it inactive. */
    private class Section(val kind: String, var msid: String?)

    private val sessionId = Random.nextLong(1, Long.MAX_VALUE)
    private var version = 0
    private var hasDataChannel = false
    private val sections = LinkedHashMap<RtpSender, Section>()
    private var local: SessionDescription? = null
    private var remote: SessionDescription? = null
    private var connected = false
    private var changedSinceOffer = false

    @Implementation
    @Synchronized
    fun createDataChannel(label: String, init: DataChannel.Init): DataChannel {
        hasDataChannel = true
        return DataChannel(HANDLE)
    }

    /**
     * The observer is called back at once on the caller's thread and the constraints are ignored,
     * unlike the real connection, which reports the offer later from its signalling thread.
     */
    @Implementation
    @Synchronized
    fun createOffer(sdpObserver: SdpObserver, constraints: MediaConstraints) {
        changedSinceOffer = false
        sdpObserver.onCreateSuccess(SessionDescription(SessionDescription.Type.OFFER, offer()))
    }

    @Implementation
    @Synchronized
    fun setLocalDescription(sdpObserver: SdpObserver, sdp: SessionDescription) {
        local = sdp
        remote = null
        sdpObserver.onSetSuccess()
    }

    /**
     * A matching answer reports CONNECTED at once here, with none of the ICE or DTLS exchange the
     * real connection goes through; an answer whose a=mid lines differ from the offer's fails.
     */
    @Implementation
    @Synchronized
    fun setRemoteDescription(sdpObserver: SdpObserver, sdp: SessionDescription) {
        val offer = local
        if (offer == null || sdp.type != SessionDescription.Type.ANSWER || mids(sdp) != mids(offer)) {
            return sdpObserver.onSetFailure("The answer does not match the local offer")
        }
        remote = sdp
        sdpObserver.onSetSuccess()
        if (!connected) {
            connected = true
            observer.onConnectionChange(PeerConnection.PeerConnectionState.CONNECTED)
        }
        if (changedSinceOffer) observer.onRenegotiationNeeded()
    }

    @Implementation
    @Synchronized
    fun addTrack(track: MediaStreamTrack, streamIds: List<String>): RtpSender {
        val sender = newInstance(RtpSender::class.java, ClassParameter.from(Long::class.javaPrimitiveType, HANDLE))
        sections[sender] = Section(if (track is VideoTrack) "video" else "audio", "${streamIds.first()} ${track.id()}")
        changed()
        return sender
    }

    @Implementation
    @Synchronized
    fun removeTrack(sender: RtpSender): Boolean {
        val section = sections[sender]?.takeIf { it.msid != null } ?: return false
        section.msid = null
        changed()
        return true
    }

    private fun changed() {
        changedSinceOffer = true
        if (remote != null) observer.onRenegotiationNeeded()
    }

    private fun mids(sdp: SessionDescription) = sdp.description.lines().filter { it.startsWith("a=mid:") }

    private fun offer(): String = buildString {
        val media = (if (hasDataChannel) listOf(null) else emptyList()) + sections.values
        append("v=0\r\no=- $sessionId ${++version} IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n")
        append("a=group:BUNDLE ${media.indices.joinToString(" ")}\r\n")
        media.forEachIndexed { mid, section ->
            if (section == null) {
                append("m=application 9 UDP/DTLS/SCTP webrtc-datachannel\r\n")
            } else {
                append("m=${section.kind} 9 UDP/TLS/RTP/SAVPF 96\r\n")
            }
            append("c=IN IP4 0.0.0.0\r\na=mid:$mid\r\na=setup:actpass\r\n")
            when {
                section == null -> append("a=sctp-port:5000\r\n")
                section.msid == null -> append("a=inactive\r\n")
                else -> append("a=sendonly\r\na=msid:${section.msid}\r\n")
            }
            if (section != null) append("a=rtpmap:96 ${if (section.kind == "video") "VP8/90000" else "opus/48000/2"}\r\n")
        }
    }
}

@Implements(ScreenCapturerAndroid::class)
class ShadowScreenCapturerAndroid {
    /** Width, height and frame rate while capturing, else null. */
    var capture: Triple<Int, Int, Int>? = null

    @Implementation
    fun startCapture(width: Int, height: Int, framerate: Int) {
        capture = Triple(width, height, framerate)
    }

    @Implementation
    fun stopCapture() {
        capture = null
    }
}

@Implements(SurfaceTextureHelper::class)
class ShadowSurfaceTextureHelper {
    @Implementation
    protected fun __constructor__(
        sharedContext: EglBase.Context?,
        handler: Handler?,
        alignTimestamps: Boolean,
        yuvConverter: YuvConverter?,
        frameRefMonitor: SurfaceTextureHelper.FrameRefMonitor?,
    ) = Unit

    @Implementation
    fun dispose() = Unit

    companion object {
        /**
         * The thread name is ignored and no handler thread is started here, unlike the real
         * helper, which runs on a thread of its own.
         */
        @JvmStatic
        @Implementation
        fun create(threadName: String, sharedContext: EglBase.Context?): SurfaceTextureHelper = newInstance(
            SurfaceTextureHelper::class.java,
            ClassParameter.from(EglBase.Context::class.java, sharedContext),
            ClassParameter.from(Handler::class.java, null),
            ClassParameter.from(Boolean::class.javaPrimitiveType, false),
            ClassParameter.from(YuvConverter::class.java, null),
            ClassParameter.from(SurfaceTextureHelper.FrameRefMonitor::class.java, null),
        )
    }
}
