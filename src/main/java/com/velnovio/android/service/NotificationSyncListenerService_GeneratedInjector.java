/*
 * Declares one method that fills the injected fields of an existing
 * NotificationSyncListenerService.
 */
package com.velnovio.android.service;

public interface NotificationSyncListenerService_GeneratedInjector {
  void injectNotificationSyncListenerService(
      NotificationSyncListenerService notificationSyncListenerService);
}
