package com.velnovio.android.service

import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification
import com.velnovio.android.VelnoVioApp
import com.velnovio.android.data.repository.NotificationSyncManager
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject

/**
 * The notification listener Android binds once the user grants notification access; it hands
 * posted and removed notifications to [NotificationSyncManager].
 */
@AndroidEntryPoint
class NotificationSyncListenerService : NotificationListenerService() {
    @Inject lateinit var notificationSyncManager: NotificationSyncManager

    override fun onCreate() {
        (application as VelnoVioApp).component.injectNotificationSyncListenerService(this)
        super.onCreate()
    }

    override fun onListenerConnected() {
        notificationSyncManager.attachService(this)
    }

    override fun onListenerDisconnected() {
        notificationSyncManager.detachService()
    }

    override fun onNotificationPosted(sbn: StatusBarNotification) {
        notificationSyncManager.onNotificationPosted(sbn)
    }

    override fun onNotificationRemoved(sbn: StatusBarNotification) {
        notificationSyncManager.onNotificationRemoved(sbn)
    }
}
