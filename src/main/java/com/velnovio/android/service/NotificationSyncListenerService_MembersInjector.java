/*
 * Fills the single NotificationSyncManager field of an existing NotificationSyncListenerService.
 * It asks the held provider for a value and writes it straight into the service's field. Code that
 * already holds a manager can use the static setter to do the same without an injector. create is
 * the only way to build an injector.
 */
package com.velnovio.android.service;

import com.velnovio.android.data.repository.NotificationSyncManager;

import dagger.MembersInjector;
import dagger.internal.Provider;

public final class NotificationSyncListenerService_MembersInjector implements MembersInjector<NotificationSyncListenerService> {
  private final Provider<NotificationSyncManager> notificationSyncManagerProvider;

  private NotificationSyncListenerService_MembersInjector(
      Provider<NotificationSyncManager> notificationSyncManagerProvider) {
    this.notificationSyncManagerProvider = notificationSyncManagerProvider;
  }

  @Override
  public void injectMembers(NotificationSyncListenerService instance) {
    // Calling this again replaces the field with whatever the provider returns at that moment.
    injectNotificationSyncManager(instance, notificationSyncManagerProvider.get());
  }

  public static MembersInjector<NotificationSyncListenerService> create(
      Provider<NotificationSyncManager> notificationSyncManagerProvider) {
    return new NotificationSyncListenerService_MembersInjector(notificationSyncManagerProvider);
  }

  public static void injectNotificationSyncManager(NotificationSyncListenerService instance,
      NotificationSyncManager notificationSyncManager) {
    instance.notificationSyncManager = notificationSyncManager;
  }
}
