package com.velnovio.android.ui.pairing

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.velnovio.android.data.remote.PairingException
import com.velnovio.android.data.remote.websocket.ConnectionState
import com.velnovio.android.data.repository.ClipboardSyncManager
import com.velnovio.android.data.repository.ConnectionRepository
import com.velnovio.android.data.repository.FileTransferManager
import com.velnovio.android.data.repository.MediaSyncManager
import com.velnovio.android.data.repository.NotificationSyncManager
import com.velnovio.android.data.repository.ScreenShareController
import com.velnovio.android.data.repository.SmsSyncManager
import com.velnovio.android.data.repository.WebcamStreamManager
import com.velnovio.android.domain.model.ClipboardSyncStatus
import com.velnovio.android.domain.model.FileTransferStatus
import com.velnovio.android.domain.model.MediaState
import com.velnovio.android.domain.model.NotificationSyncStatus
import com.velnovio.android.domain.model.QrPairingPayload
import com.velnovio.android.domain.repository.PairingRepository
import com.velnovio.android.domain.usecase.PairWithHostUseCase
import com.velnovio.android.service.ConnectionService
import com.velnovio.android.service.ScreenCaptureService
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import timber.log.Timber

/**
 * ViewModel for the pairing and connected-device screens.
 *
 * ## Pairing responsibilities
 *
 * Drives the [PairingUiState] state-machine using [PairWithHostUseCase]:
 * - [onQrPayloadScanned] -- called when a QR payload has been decoded;
 *   transitions [Scanning] -> [Pairing] -> [Success] or [Error].
 * - [retryScanning] -- resets back to [Scanning] after an error.
 * - The underlying pairing detail lives in [PairWithHostUseCase]; this class
 *   is only concerned with state transitions for the UI.
 *
 * ## Sync status
 *
 * Exposes the live status flows of the clipboard, file-transfer,
 * notification, media, webcam and screen-share managers, and forwards user
 * commands to them.
 *
 * ### Lifecycle
 *
 * The [ConnectionService] (a foreground service) is started after a
 * successful pair, or when an already-paired device is found on start-up.
 * The ViewModel observes [ConnectionRepository]'s state flow for UI updates
 * but does not itself own the WebSocket lifecycle.
 */
@HiltViewModel
class PairingViewModel @Inject constructor(
    @ApplicationContext private val context: Context,
    private val pairWithHost: PairWithHostUseCase,
    private val pairingRepository: PairingRepository,
    private val connectionRepository: ConnectionRepository,
    private val clipboardSyncManager: ClipboardSyncManager,
    private val fileTransferManager: FileTransferManager,
    private val notificationSyncManager: NotificationSyncManager,
    private val mediaSyncManager: MediaSyncManager,
    private val webcamStreamManager: WebcamStreamManager,
    private val screenShareController: ScreenShareController,
    private val smsSyncManager: SmsSyncManager,
) : ViewModel() {

    /**
     * Starts as Loading until init has read the stored devices. isBusy() is true in Loading, so a
     * QR payload that arrives this early is dropped.
     */
    private val _uiState = MutableStateFlow<PairingUiState>(PairingUiState.Loading)
    val uiState: StateFlow<PairingUiState> = _uiState.asStateFlow()

    /**
     * Exposes the current WebSocket [ConnectionState] for the UI label.
     *
     * Derived from [ConnectionRepository.connectionStates] for the active
     * device.  Emits null when no device is paired or it has no known state.
     */
    val connectionState: StateFlow<ConnectionState?> =
        combine(
            _uiState,
            connectionRepository.connectionStates,
        ) { uiState, states ->
            val deviceId = (uiState as? PairingUiState.Success)?.deviceId ?: return@combine null
            // Null when the map holds no entry for this device id, as well as in any state other
            // than Success.
            states[deviceId]
        }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000L), null)

    /** Live clipboard-sync status surfaced to the UI. */
    val clipboardStatus: StateFlow<ClipboardSyncStatus?> = clipboardSyncManager.status

    /** Live state for the currently active file transfer. */
    val fileTransferStatus: StateFlow<FileTransferStatus?> = fileTransferManager.status

    /** Live state for notification-sync. */
    val notificationStatus: StateFlow<NotificationSyncStatus?> = notificationSyncManager.status

    /** Latest media state reported by the desktop host. */
    val pcMediaState: StateFlow<MediaState?> = mediaSyncManager.pcMediaState

    /** True while webcam streaming is active. */
    val isWebcamStreaming: StateFlow<Boolean> = webcamStreamManager.isStreaming

    /** True if webcam capture is paused. */
    val isWebcamPaused: StateFlow<Boolean> = webcamStreamManager.isPaused

    /** True while screen sharing is active. */
    val isScreenSharing: StateFlow<Boolean> = screenShareController.isSharing

    init {
        // If we already have a paired device stored, jump straight to
        // Success so the user doesn't see the scanner again, and start (or
        // re-attach to) the foreground service.
        viewModelScope.launch {
            // first() takes a single snapshot rather than observing. If several devices are
            // stored, only the first in the list is used. An empty list leads to Scanning.
            val existing = pairingRepository.observePairedDevices().first().firstOrNull()
            _uiState.update {
                if (existing != null) {
                    Timber.i("Found existing paired device %s; skipping scan", existing.deviceName)
                    startConnectionService()
                    PairingUiState.Success(deviceId = existing.id, hostDeviceName = existing.deviceName)
                } else {
                    PairingUiState.Scanning
                }
            }
        }

        // Watch for revocation. If our device disappears from the stored
        // paired devices while we're on the Success state, bounce back to
        // the scanner instead of leaving the user on a dead Success screen.
        viewModelScope.launch {
            // This collection lasts as long as viewModelScope and also sees the initial emission.
            // It only ever moves Success to Scanning. Loading, Pairing and Error are left alone,
            // so a device still being paired is not reverted for being absent.
            pairingRepository.observePairedDevices().collect { devices ->
                val current = _uiState.value
                if (current is PairingUiState.Success &&
                    devices.none { it.id == current.deviceId }) {
                    Timber.w(
                        "Paired device %s no longer present locally - reverting to Scanning",
                        current.deviceId,
                    )
                    _uiState.update { PairingUiState.Scanning }
                }
            }
        }
    }

    /**
     * Starts [ConnectionService] as a foreground service.
     *
     * [ContextCompat.startForegroundService] is used so the OS allows the
     * service to run after the Activity exits.
     */
    private fun startConnectionService() {
        val intent = Intent(context, ConnectionService::class.java)
        // On API 26+ this is startForegroundService, which obliges the started service to call
        // startForeground promptly. On older versions it falls back to startService.
        ContextCompat.startForegroundService(context, intent)
    }

    /**
     * Initiates sending the file at [uri] to the active paired device.
     *
     * Looks up the currently-active device id from [uiState] (we only get a
     * non-null id in the Success state); does nothing otherwise. The upload
     * is launched in [viewModelScope] and reports progress on
     * [fileTransferStatus]; this method returns immediately.
     */
    fun sendFile(uri: Uri) {
        // Outside Success there is no target device, so the call does nothing and reports nothing.
        val deviceId = (_uiState.value as? PairingUiState.Success)?.deviceId ?: return
        viewModelScope.launch {
            // The upload runs in viewModelScope and is cancelled if the ViewModel is cleared.
            fileTransferManager.sendFile(deviceId, uri)
        }
    }

    /** Cancels the currently-running outbound file transfer, if any. */
    fun cancelFileTransfer() {
        fileTransferManager.cancelActiveTransfer()
    }

    /**
     * Called when a valid QR payload has been decoded.  Transitions state to
     * [Pairing], invokes [PairWithHostUseCase], starts [ConnectionService] on
     * success and updates state accordingly.
     */
    fun onQrPayloadScanned(payload: QrPairingPayload) {
        // Only accept a payload while the scanner is showing.
        if (isBusy()) return
        // The state is set synchronously, before the coroutine starts, so a second payload decoded
        // in the meantime sees isBusy() true and is ignored. Pairing, Success and Error all count
        // as busy; only Scanning accepts a payload.
        _uiState.update { PairingUiState.Pairing }

        viewModelScope.launch {
            try {
                val device = pairWithHost(payload)
                Timber.i("Paired with %s", device.deviceName)
                // The service is started before Success is published, so the UI never shows
                // Success without the service having been asked to run.
                startConnectionService()
                _uiState.update {
                    PairingUiState.Success(deviceId = device.id, hostDeviceName = device.deviceName)
                }
            } catch (ex: PairingException) {
                Timber.w(ex, "Pairing failed")
                _uiState.update {
                    // A null exception message falls back to a generic text. Whether retry is
                    // offered comes from the exception itself.
                    PairingUiState.Error(
                        message = ex.message ?: "Pairing failed.",
                        retryable = ex.retryable,
                    )
                }
            } catch (ex: Exception) {
                Timber.e(ex, "Unexpected error while pairing")
                _uiState.update {
                    // Unexpected failures are always offered a retry. A null message is rendered
                    // as the text "null".
                    PairingUiState.Error(
                        message = "Unexpected error: ${ex.message}",
                        retryable = true,
                    )
                }
            }
        }
    }

    /** Reverts to the scanner so the user can retry after a recoverable error. */
    fun retryScanning() {
        // Resets unconditionally, whatever the current state, including Success or Pairing.
        _uiState.update { PairingUiState.Scanning }
    }

    /** Re-registers the SMS observer, e.g. after a runtime permission grant. */
    fun refreshSmsPermissions() {
        smsSyncManager.refreshObserverRegistration()
    }

    /** True whenever the state is anything other than [PairingUiState.Scanning]. */
    fun isBusy(): Boolean = _uiState.value !is PairingUiState.Scanning

    // ----- PC media transport control -------------------------------------

    /** Sends a play command to the desktop's active media session. */
    fun playPc() = mediaSyncManager.controlPc("play")
    /** Sends a pause command to the desktop's active media session. */
    fun pausePc() = mediaSyncManager.controlPc("pause")
    /** Sends a skip-to-next command to the desktop's active media session. */
    fun nextPc() = mediaSyncManager.controlPc("next")
    /** Sends a skip-to-previous command to the desktop's active media session. */
    fun previousPc() = mediaSyncManager.controlPc("previous")

    /** Sets the PC volume to [volume]. */
    fun setPcVolume(volume: Float) {
        // The value is forwarded as given; no range check is done here.
        mediaSyncManager.setPcVolume(volume)
    }

    /** Sends a mute or unmute command derived from the mute toggle button. */
    fun setPcMuted(muted: Boolean) {
        mediaSyncManager.setPcMuted(muted)
    }

    // ----- Phone-as-webcam -------------------------------------------------

    /** User-initiated stop. */
    fun stopWebcam() = webcamStreamManager.stopStreamingFromUser()

    /** Flips between front and back camera. */
    fun flipWebcam() = webcamStreamManager.flipCamera()

    /**
     * Starts [ScreenCaptureService] with the MediaProjection consent result
     * ([resultCode] / [resultData]) the user just granted.
     */
    fun startScreenShare(resultCode: Int, resultData: Intent) {
        // The consent result is carried to the service in the intent. The service, not this
        // ViewModel, uses it to obtain the projection.
        val intent = ScreenCaptureService.startIntent(context, resultCode, resultData)
        ContextCompat.startForegroundService(context, intent)
    }

    /** Asks [ScreenCaptureService] to stop screen sharing. */
    fun stopScreenShare() {
        // A plain startService call delivers the stop request. No foreground start is requested,
        // since nothing new is being launched.
        context.startService(ScreenCaptureService.stopIntent(context))
    }

    /** User-initiated pause / resume: resumes if paused, otherwise pauses. */
    fun toggleWebcamPause() {
        // Reads the current pause flag and acts on it. Two rapid taps may both see the same value.
        if (webcamStreamManager.isPaused.value) webcamStreamManager.resumeStreaming()
        else webcamStreamManager.pauseStreaming()
    }
}
