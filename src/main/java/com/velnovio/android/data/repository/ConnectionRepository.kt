package com.velnovio.android.data.repository

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import com.velnovio.android.data.local.PairedDeviceDao
import com.velnovio.android.data.local.PairedDeviceEntity
import com.velnovio.android.data.local.SecureTokenStore
import com.velnovio.android.data.remote.webrtc.WebRtcManager
import com.velnovio.android.data.remote.websocket.ConnectionState
import com.velnovio.android.data.remote.websocket.DeviceWebSocketClient
import com.velnovio.android.data.remote.websocket.IncomingMessage
import com.velnovio.android.data.remote.websocket.WsEnvelope
import com.velnovio.android.domain.model.PairedDevice
import com.velnovio.android.util.NetworkConnectivityObserver
import dagger.hilt.android.qualifiers.ApplicationContext
import java.util.concurrent.ConcurrentHashMap
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.update
import kotlinx.serialization.json.Json
import okhttp3.OkHttpClient
import timber.log.Timber

/** The resolved host's address; null when the service has not been resolved yet. */
@Suppress("DEPRECATION")
internal fun NsdServiceInfo.resolvedHostAddress(): String? = host?.hostAddress

/**
 * Single owner of the WebSocket clients - one per paired device, alive for the
 * lifetime of the process (not just while a screen is open).
 *
 * Lifecycle:
 *  1. [start] observes the local paired-device table; each entry that has a
 *     token in [SecureTokenStore] gets a [DeviceWebSocketClient].
 *  2. Clients are stopped when pairing is revoked (device row deleted) or
 *     when the host is found at a new address.
 *  3. After 3 consecutive failures, a one-shot mDNS scan re-resolves the host's
 *     IP/port by resolved-name match in case it pulled a new DHCP lease, and
 *     updates Room - the persistent token survives.
 *
 * Inbound events are exposed as a flow for features to react to.
 */
@Singleton
class ConnectionRepository @Inject constructor(
    @ApplicationContext private val context: Context,
    private val dao: PairedDeviceDao,
    private val secureTokenStore: SecureTokenStore,
    private val httpClient: OkHttpClient,
    private val json: Json,
    private val connectivityObserver: NetworkConnectivityObserver,
    private val webRtcManager: WebRtcManager,
) {

    private var started = false
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val clients: MutableMap<String, DeviceWebSocketClient> = ConcurrentHashMap()
    /** The collectors of each client's flows, cancelled when the client is removed. */
    private val clientJobs = ConcurrentHashMap<String, Job>()

    /** Device IDs with a rediscovery scan already in flight - one scan at a time. */
    private val pendingRediscovery = mutableSetOf<String>()
    private var discoveryListener: NsdManager.DiscoveryListener? = null
    private val discoveryLock = Any()

    private val _connectionStates =
        MutableStateFlow<Map<String, ConnectionState>>(emptyMap())
    val connectionStates: StateFlow<Map<String, ConnectionState>> =
        _connectionStates.asStateFlow()

    private val _incomingMessages = MutableSharedFlow<IncomingMessage>(extraBufferCapacity = 16)
    val incomingMessages: SharedFlow<IncomingMessage> = _incomingMessages.asSharedFlow()

    fun start() {
        if (started) return
        started = true
        dao.observeAll()
            .onEach { devices -> syncClients(devices) }
            .launchIn(scope)
        // On regaining network, retry immediately instead of waiting out the backoff.
        connectivityObserver.isOnline()
            .onEach { online ->
                if (online) {
                    clients.values.forEach { it.retryNow() }
                }
            }
            .launchIn(scope)
    }

    /** Broadcasts to all connected devices; returns true if at least one accepted it. */
    fun sendToAll(envelope: WsEnvelope): Boolean {
        if (clients.isEmpty()) {
            Timber.w("sendToAll(%s): no paired-device clients exist - WS bootstrap may not have run", envelope.type)
            return false
        }
        var sent = false
        clients.forEach { (deviceId, client) ->
            val delivered = client.send(envelope)
            Timber.d("sendToAll(%s) -> client %s: delivered=%s (state=%s)",
                envelope.type, deviceId, delivered, client.state.value)
            if (delivered) sent = true
        }
        return sent
    }

    private fun syncClients(devices: List<PairedDeviceEntity>) {
        val liveIds = devices.map { it.id }.toSet()

        // Stop clients for devices that are no longer paired (revoked).
        (clients.keys - liveIds).forEach { id ->
            clientJobs.remove(id)?.cancel()
            clients.remove(id)?.stop()
            _connectionStates.update { it - id }
        }

        devices.forEach { entity ->
            if (entity.id in clients) return@forEach
            val token = secureTokenStore.load(entity.id)
            if (token == null) {
                Timber.w("No stored token for %s - skipping WebSocket client (re-pair required)", entity.deviceName)
                return@forEach
            }
            val device = entity.toDomain(token)
            Timber.i("Starting WebSocket client for %s", device.deviceName)
            val client = DeviceWebSocketClient(device, httpClient, json, scope)
            clients[device.id] = client
            val job = SupervisorJob(scope.coroutineContext[Job])
            clientJobs[device.id] = job

            // Watch for rediscovery signals: after 3 failed attempts on LAN,
            // do a one-shot mDNS scan in case the host got a new IP. Also
            // fall back to WebRTC once LAN has clearly failed.
            scope.launch(job) {
                client.state.collect { state ->
                    // When WebRTC is this device's active transport, suppress its
                    // state updates. The global webRtcManager.connectionState
                    // flow drives the UI instead, so it can't be overwritten
                    // by a failing WebSocket client.
                    if (webRtcManager.connectionState.value !is ConnectionState.Connected ||
                        webRtcManager.deviceId != device.id) {
                        Timber.d("Connection state for %s changed to %s", device.deviceName, state)
                        _connectionStates.update { it + (device.id to state) }
                    }
                    when {
                        state is ConnectionState.Connected -> stopRediscovery(device.id)
                        state is ConnectionState.Reconnecting && state.attempt >= REDISCOVERY_THRESHOLD -> {
                            maybeRediscover(device)
                            // LAN is failing - try cross-NAT WebRTC path.
                            Timber.i("Trying WebRTC fallback for %s", device.deviceName)
                            webRtcManager.connect(device.id)
                        }
                    }
                    // Unpair: the host revoked this device. Clean up locally.
                    if (state is ConnectionState.Unpaired) {
                        Timber.w("Removing unpaired device %s from local storage", device.deviceName)
                        dao.deleteById(device.id)
                        secureTokenStore.remove(device.id)
                    }
                }
            }

            // While WebRTC is active for this device, mirror its state into the
            // per-device map so the UI always reflects the best available transport
            // instead of being poisoned by a dead WebSocket client.
            scope.launch(job) {
                webRtcManager.connectionState.collect { wrtcState ->
                    if (webRtcManager.deviceId != device.id) return@collect
                    when (wrtcState) {
                        is ConnectionState.Connected ->
                            _connectionStates.update { it + (device.id to wrtcState) }
                        is ConnectionState.Failed,
                        is ConnectionState.Idle ->
                            _connectionStates.update {
                                it + (device.id to client.state.value)
                            }
                        else -> { /* leave as-is */ }
                    }
                }
            }

            scope.launch(job) {
                client.incoming.collect { raw ->
                    _incomingMessages.emit(IncomingMessage(deviceId = device.id, envelope = raw))
                }
            }
            client.start()
        }
        Timber.d("syncClients: %d paired device(s), %d live client(s)", devices.size, clients.size)
    }

    /**
     * One-shot mDNS rediscovery: when a paired host has been unreachable for
     * [REDISCOVERY_THRESHOLD] attempts, scan briefly for the same service type
     * and - matched by the resolved service NAME - adopt any new address. On
     * match against a changed address we update Room and restart the client so
     * it reconnects to the new IP immediately.
     */
    private fun maybeRediscover(device: PairedDevice) {
        synchronized(pendingRediscovery) {
            if (device.id in pendingRediscovery) return
            pendingRediscovery.add(device.id)
        }
        Timber.i("Re-discovery: %s unreachable after %d+ attempts - scanning mDNS for %s",
            device.deviceName, REDISCOVERY_THRESHOLD, SERVICE_TYPE)

        val nsdManager = context.getSystemService(Context.NSD_SERVICE) as? NsdManager
        if (nsdManager == null) {
            Timber.w("Re-discovery: NsdManager unavailable on this device")
            synchronized(pendingRediscovery) { pendingRediscovery.remove(device.id) }
            return
        }

        val listener = object : NsdManager.DiscoveryListener {
            private var finished = false
            private var resolving = false

            override fun onDiscoveryStarted(serviceType: String) {
                Timber.d("Re-discovery: scanning started for %s", serviceType)
            }

            override fun onServiceFound(service: NsdServiceInfo) {
                if (finished || resolving) return
                if (!service.serviceType.startsWith(SERVICE_TYPE)) return
                resolving = true
                nsdManager.resolveService(service, object : NsdManager.ResolveListener {
                    override fun onServiceResolved(resolved: NsdServiceInfo) {
                        val newHost = resolved.resolvedHostAddress()
                        val displayName = resolved.attributes["name"]?.toString(Charsets.UTF_8)
                        if (newHost == null) {
                            Timber.w("Re-discovery: %s resolved without an address",
                                resolved.serviceName)
                            resolving = false
                            return
                        }
                        // Match by name, not by current address - the whole
                        // point is that the address is wrong.
                        if (displayName != device.deviceName) {
                            Timber.d("Re-discovery: skipping %s (%s) - not our host %s",
                                resolved.serviceName, displayName, device.deviceName)
                            resolving = false
                            return
                        }
                        if (newHost == device.ipAddress && resolved.port == device.port) {
                            Timber.i("Re-discovery: %s still at %s:%d - host is just down",
                                device.deviceName, newHost, resolved.port)
                            finish()
                            return
                        }
                        Timber.i("Re-discovery: %s moved %s:%d -> %s:%d; updating and reconnecting",
                            device.deviceName, device.ipAddress, device.port, newHost,
                            resolved.port)
                        finish()
                        scope.launch { applyNewAddress(device.id, newHost, resolved.port) }
                    }

                    override fun onResolveFailed(service: NsdServiceInfo, errorCode: Int) {
                        Timber.w("Re-discovery: resolve failed for %s (code %d)",
                            service.serviceName, errorCode)
                        resolving = false
                    }
                })
            }

            override fun onServiceLost(service: NsdServiceInfo) {
                Timber.d("Re-discovery: service lost during scan (%s)", service.serviceName)
            }

            override fun onDiscoveryStopped(serviceType: String) {
                Timber.d("Re-discovery: scan stopped")
            }

            override fun onStartDiscoveryFailed(serviceType: String, errorCode: Int) {
                Timber.w("Re-discovery: start failed (code %d) - will retry on next trigger",
                    errorCode)
                finish()
            }

            override fun onStopDiscoveryFailed(serviceType: String, errorCode: Int) {
                Timber.w("Re-discovery: stop failed (code %d)", errorCode)
                finish()
            }

            fun finish() {
                if (finished) return
                finished = true
                synchronized(discoveryLock) {
                    if (discoveryListener === this) discoveryListener = null
                }
                runCatching { nsdManager.stopServiceDiscovery(this) }
                synchronized(pendingRediscovery) { pendingRediscovery.remove(device.id) }
            }
        }

        synchronized(discoveryLock) { discoveryListener = listener }
        nsdManager.discoverServices(
            SERVICE_TYPE,
            NsdManager.PROTOCOL_DNS_SD,
            listener,
        )
        // The scan is brief: without a match in time, it ends so a later trigger can scan again.
        scope.launch {
            delay(REDISCOVERY_TIMEOUT_MS)
            listener.finish()
        }
    }

    private suspend fun applyNewAddress(deviceId: String, newIp: String, newPort: Int) {
        val entity = dao.getById(deviceId) ?: return
        clientJobs.remove(deviceId)?.cancel()
        clients.remove(deviceId)?.stop()
        _connectionStates.update { it - deviceId }
        dao.upsert(entity.copy(ipAddress = newIp, port = newPort))
        // syncClients fires from the DAO flow with the updated row and spins
        // up a fresh client against the new address while the token survives.
    }

    private fun stopRediscovery(deviceId: String) {
        synchronized(pendingRediscovery) { pendingRediscovery.remove(deviceId) }
    }

    companion object {
        /** Consecutive WS failures before an mDNS rediscovery scan is launched. */
        private const val REDISCOVERY_THRESHOLD = 3

        /** How long a rediscovery scan looks for the host before it stops. */
        private const val REDISCOVERY_TIMEOUT_MS = 30_000L

        /** mDNS service type advertised by paired hosts; the trailing dot is part of the type. */
        private const val SERVICE_TYPE = "_ecobridge._tcp."
    }
}
