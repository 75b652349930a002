/*
 * Drives ConnectionService's connection lifecycle against a running PcStandIn. Each test starts
 * from a paired, connected device, then stops, restarts, reconfigures or unpairs the PC side. It
 * then checks the device's ConnectionState, the screen text and how many upgrades the PC saw. A
 * background collector copies each state value it observes for the device into a list, so tests
 * can assert on states that have already passed. Restarting the PC on its old port keeps the
 * address the app already knows, while the NSD test moves the PC and feeds a scan result by hand.
 */
package com.velnovio.android

import android.content.ClipData
import android.content.ClipboardManager
import android.net.ConnectivityManager
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.Build
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import com.velnovio.android.data.local.SecureTokenStore
import com.velnovio.android.data.remote.websocket.ConnectionState
import com.velnovio.android.service.ConnectionService
import com.velnovio.android.ui.pairing.PairingUiState
import com.velnovio.stubs.PcStandIn
import java.net.InetAddress
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class ConnectionServiceTest {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()
    private lateinit var pc: PcStandIn
    private lateinit var service: ConnectionService
    private lateinit var deviceId: String
    /**
     * Written from the IO collector while the test thread reads it, hence a copy-on-write list.
     */
    private val states = CopyOnWriteArrayList<ConnectionState>()
    /**
     * Cancelled in tearDown so the collector does not outlive its test.
     */
    private val watcher = CoroutineScope(Dispatchers.IO)

    /**
     * Null when the repository's map holds no entry for this device, as after an unpair.
     */
    private val state get() = service.connectionRepository.connectionStates.value[deviceId]

    @Before
    fun pairAndConnect() {
        // Set before pairing so the clipboard read the app makes on the PC's hello has known text
        // to send.
        app.getSystemService(ClipboardManager::class.java).setPrimaryClip(ClipData.newPlainText("t", "copied before"))
        pc = PcStandIn().start()
        service = pairAndConnect(compose, compose.activity, pc)
        // The PC side must hold exactly one paired device here; single() throws otherwise.
        deviceId = pc.deviceIds().single()
        // Collection starts after the connection is up, so the recorded list begins with whatever
        // state is current then.
        watcher.launch { service.connectionRepository.connectionStates.collect { m -> m[deviceId]?.let(states::add) } }
    }

    @After
    fun tearDown() {
        watcher.cancel()
        pc.close()
    }

    @Test
    fun connectsWithThePairingsTokenAndHandlesTheHello() {
        val token = SecureTokenStore(app).load(deviceId)
        // Exactly one upgrade, carrying the token the pairing stored.
        assertEquals(listOf(token), pc.upgrades)
        // The clipboard manager reads the clipboard once on the PC's hello.
        assertEquals("copied before", pc.await("clipboard_update").single()["content"])
    }

    @Test
    fun anUnpairCloseRemovesTheDeviceAndGoesBackToScanning() {
        pc.unpair(deviceId)
        waitUntil("Scanning") { compose.activity.pairingViewModel().uiState.value == PairingUiState.Scanning }
        waitUntil("the token's removal") { SecureTokenStore(app).load(deviceId) == null }
        assertTrue(ConnectionState.Unpaired in states)
        // Only the first connection's upgrade: nothing reconnects after the unpair.
        assertEquals(1, pc.upgrades.size)
        waitUntil("the device's state to go") { state == null }
        // The pause checks that the state stays removed rather than coming back from a late
        // update.
        Thread.sleep(300)
        assertNull(state)
    }

    @Test
    fun aRefusedUpgradeFailsWithoutRetrying() {
        // Read before stopping so the restart reuses the address the app already holds.
        val port = port()
        // Forgetting the device makes the restarted PC refuse the app's token.
        pc.forget(deviceId)
        pc.stop()
        pc.start(port)
        waitUntil("Failed", 15_000) { state is ConnectionState.Failed }
        assertTrue(compose.visibleTexts().contains("Connection failed: Rejected by server (403)"))
        // The wait gives a retry time to show; the count of two is the first connection plus the
        // one refused attempt.
        Thread.sleep(2_500)
        assertEquals(2, pc.upgrades.size)
        assertTrue(state is ConnectionState.Failed)
    }

    @Test
    fun aDroppedConnectionBacksOffLongerEachTimeThenReconnects() {
        val port = port()
        pc.stop()
        // Attempt 2 means one backoff has already run out, so at least two delays have been
        // recorded.
        waitUntil("a second attempt") { (state as? ConnectionState.Reconnecting)?.attempt == 2 }
        assertTrue(compose.visibleTexts().contains("Reconnecting (attempt 2)…"))
        val delays = states.filterIsInstance<ConnectionState.Reconnecting>().map { it.delayMs }
        // Each backoff must be longer than the one before it.
        assertTrue("delays $delays", delays[1] > delays[0])
        pc.start(port)
        waitUntil("the reconnect", 15_000) { state is ConnectionState.Connected }
        // Two upgrades: the first connection and the reconnect; attempts made while the PC was
        // stopped never reach it.
        assertEquals(2, pc.upgrades.size)
    }

    @Test
    fun regainingTheNetworkRetriesAtOnce() {
        val port = port()
        pc.stop()
        waitUntil("a second attempt") { (state as? ConnectionState.Reconnecting)?.attempt == 2 }
        pc.start(port)
        val connectivity = shadowOf(app.getSystemService(ConnectivityManager::class.java))
        val network = app.getSystemService(ConnectivityManager::class.java).activeNetwork!!
        // Reporting the network lost and then available to every registered callback is what must
        // cut the pending backoff short.
        connectivity.networkCallbacks.forEach { it.onLost(network) }
        connectivity.networkCallbacks.forEach { it.onAvailable(network) }
        // The pending backoff is at least 2 s; the retry comes well before it.
        waitUntil("the reconnect", 1_500) { state is ConnectionState.Connected }
    }

    @Test
    fun afterThreeFailedAttemptsAScanFindsThePcAtItsNewAddressBelowApi34() {
        pc.stop()
        val nsd = shadowOf(app.getSystemService(NsdManager::class.java))
        val type = "_ecobridge._tcp."
        // Repositories of earlier tests may be scanning too: this one's scan is the one it made.
        fun scan() = nsd.getDiscoveryListeners(type).orEmpty().singleOrNull {
            // The listener's synthetic outer-instance field names the repository that registered
            // it, which picks out this test's scan.
            it.javaClass.getDeclaredField("this\$0").apply { isAccessible = true }.get(it) === service.connectionRepository
        }
        waitUntil("the scan", 15_000) { scan() != null }
        // After the move the PC listens elsewhere; the resolved info below carries its new port.
        pc.moveTo()
        val found = NsdServiceInfo().apply { serviceName = "pc"; serviceType = type }
        scan()!!.onServiceFound(found)
        val resolved = NsdServiceInfo().apply {
            serviceName = "pc"; serviceType = type; host = InetAddress.getLoopbackAddress(); port = pc.port
            setAttribute("name", pc.name)
        }
        val sdk = Build.VERSION.SDK_INT
        // Pretends the device runs API 33 while the resolve callback runs, so the pre-34 path is
        // taken; the finally restores the real value for the code and tests after it.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.TIRAMISU)
        try {
            nsd.getResolveListeners(found)!!.single().onServiceResolved(resolved)
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
        }
        // A second upgrade shows the app reconnected at the resolved host and port.
        waitUntil("the reconnect at the new address") { pc.upgrades.size == 2 }
    }

    private fun port() = pc.port
}
