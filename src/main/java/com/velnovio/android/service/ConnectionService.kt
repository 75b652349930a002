/*
 * A foreground service whose onCreate takes its dependencies from the app's AppComponent, posts an
 * ongoing notification, and then starts the connection repository followed by the sync managers.
 * onDestroy stops the battery, media and call-state managers, cancels any upload in flight and
 * disconnects the WebRTC path. The injected objects are singletons that other services and the
 * pairing view model also hold.
 */
package com.velnovio.android.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.IBinder
import com.velnovio.android.R
import com.velnovio.android.VelnoVioApp
import com.velnovio.android.data.remote.webrtc.WebRtcManager
import com.velnovio.android.data.repository.BatterySyncManager
import com.velnovio.android.data.repository.CallStateSyncManager
import com.velnovio.android.data.repository.ClipboardSyncManager
import com.velnovio.android.data.repository.ConnectionRepository
import com.velnovio.android.data.repository.FileTransferManager
import com.velnovio.android.data.repository.FindMyDeviceManager
import com.velnovio.android.data.repository.MediaSyncManager
import com.velnovio.android.data.repository.NotificationSyncManager
import com.velnovio.android.data.repository.SmsSyncManager
import com.velnovio.android.data.repository.WebcamStreamManager
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import timber.log.Timber

/**
 * Foreground service that keeps the phone connected to its paired PCs: it starts the
 * connection repository and every sync manager once, and stops them when it is destroyed.
 */
@AndroidEntryPoint
class ConnectionService : Service() {
    /**
     * These are filled in by injectConnectionService in onCreate. Reading any of them before that
     * throws UninitializedPropertyAccessException.
     */
    @Inject lateinit var connectionRepository: ConnectionRepository
    @Inject lateinit var clipboardSyncManager: ClipboardSyncManager
    @Inject lateinit var fileTransferManager: FileTransferManager
    @Inject lateinit var notificationSyncManager: NotificationSyncManager
    @Inject lateinit var batterySyncManager: BatterySyncManager
    @Inject lateinit var findMyDeviceManager: FindMyDeviceManager
    @Inject lateinit var mediaSyncManager: MediaSyncManager
    @Inject lateinit var callStateSyncManager: CallStateSyncManager
    @Inject lateinit var smsSyncManager: SmsSyncManager
    @Inject lateinit var webcamStreamManager: WebcamStreamManager
    @Inject lateinit var webRtcManager: WebRtcManager

    /**
     * Injection has to come first, because the fields are used a few lines later.
     */
    override fun onCreate() {
        (application as VelnoVioApp).component.injectConnectionService(this)
        super.onCreate()
        // The service enters the foreground with the connected-device type before any manager
        // starts.
        startForeground(NOTIFICATION_ID, buildNotification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE)
        Timber.i("ConnectionService created - starting connection and sync managers")
        // The repository starts before the managers that send through it.
        connectionRepository.start()
        clipboardSyncManager.start()
        notificationSyncManager.start()
        batterySyncManager.start()
        findMyDeviceManager.start()
        mediaSyncManager.start()
        callStateSyncManager.start()
        smsSyncManager.start()
        webcamStreamManager.start()
    }

    /**
     * START_STICKY asks the system to recreate the service after it is killed, and onCreate then
     * starts everything again.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int = START_STICKY

    /**
     * Nothing binds to this service; it is only started.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        Timber.i("ConnectionService destroyed - stopping sync managers")
        batterySyncManager.stop()
        mediaSyncManager.stop()
        callStateSyncManager.stop()
        // An upload in flight ends as CANCELLED, and disconnect releases the relay, the peer
        // connection and any screen share.
        fileTransferManager.cancelActiveTransfer()
        webRtcManager.disconnect()
        super.onDestroy()
    }

    private fun buildNotification(): Notification {
        val manager = getSystemService(NotificationManager::class.java)
        // Creating the channel again on each onCreate leaves the importance of an existing channel
        // unchanged.
        manager.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, getString(R.string.connection_channel), NotificationManager.IMPORTANCE_LOW),
        )
        return Notification.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_sys_data_bluetooth)
            .setContentTitle(getString(R.string.app_name))
            .setContentText(getString(R.string.connection_notification_text))
            .setOngoing(true)
            .build()
    }

    private companion object {
        /**
         * startForeground posts under NOTIFICATION_ID, which has to be non-zero.
         */
        const val CHANNEL_ID = "connection"
        const val NOTIFICATION_ID = 1
    }
}
