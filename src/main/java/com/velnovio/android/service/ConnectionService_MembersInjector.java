/*
 * Fills the eleven dependency fields of an existing ConnectionService, with one provider held here
 * for each field. injectMembers asks each provider for a value in declaration order. It hands each
 * value to the matching static setter, which writes straight into the service's field. This works
 * because those fields can be reached from this package. Code that already has the values can call
 * the static setters one at a time. Instances come only from create, whose parameters must stay in
 * the same order as the constructor's.
 */
package com.velnovio.android.service;

import com.velnovio.android.data.remote.webrtc.WebRtcManager;
import com.velnovio.android.data.repository.BatterySyncManager;
import com.velnovio.android.data.repository.CallStateSyncManager;
import com.velnovio.android.data.repository.ClipboardSyncManager;
import com.velnovio.android.data.repository.ConnectionRepository;
import com.velnovio.android.data.repository.FileTransferManager;
import com.velnovio.android.data.repository.FindMyDeviceManager;
import com.velnovio.android.data.repository.MediaSyncManager;
import com.velnovio.android.data.repository.NotificationSyncManager;
import com.velnovio.android.data.repository.SmsSyncManager;
import com.velnovio.android.data.repository.WebcamStreamManager;

import dagger.MembersInjector;
import dagger.internal.Provider;

public final class ConnectionService_MembersInjector implements MembersInjector<ConnectionService> {
  /**
   * Each provider field pairs with one inject method below. Adding a dependency means adding a
   * field, a constructor parameter, a create parameter, an injectMembers line and a setter.
   */
  private final Provider<ConnectionRepository> connectionRepositoryProvider;

  private final Provider<ClipboardSyncManager> clipboardSyncManagerProvider;

  private final Provider<FileTransferManager> fileTransferManagerProvider;

  private final Provider<NotificationSyncManager> notificationSyncManagerProvider;

  private final Provider<BatterySyncManager> batterySyncManagerProvider;

  private final Provider<FindMyDeviceManager> findMyDeviceManagerProvider;

  private final Provider<MediaSyncManager> mediaSyncManagerProvider;

  private final Provider<CallStateSyncManager> callStateSyncManagerProvider;

  private final Provider<SmsSyncManager> smsSyncManagerProvider;

  private final Provider<WebcamStreamManager> webcamStreamManagerProvider;

  private final Provider<WebRtcManager> webRtcManagerProvider;

  /**
   * Private so that create is the only entry. It only stores the providers and does not ask any of
   * them for a value yet.
   */
  private ConnectionService_MembersInjector(
      Provider<ConnectionRepository> connectionRepositoryProvider,
      Provider<ClipboardSyncManager> clipboardSyncManagerProvider,
      Provider<FileTransferManager> fileTransferManagerProvider,
      Provider<NotificationSyncManager> notificationSyncManagerProvider,
      Provider<BatterySyncManager> batterySyncManagerProvider,
      Provider<FindMyDeviceManager> findMyDeviceManagerProvider,
      Provider<MediaSyncManager> mediaSyncManagerProvider,
      Provider<CallStateSyncManager> callStateSyncManagerProvider,
      Provider<SmsSyncManager> smsSyncManagerProvider,
      Provider<WebcamStreamManager> webcamStreamManagerProvider,
      Provider<WebRtcManager> webRtcManagerProvider) {
    this.connectionRepositoryProvider = connectionRepositoryProvider;
    this.clipboardSyncManagerProvider = clipboardSyncManagerProvider;
    this.fileTransferManagerProvider = fileTransferManagerProvider;
    this.notificationSyncManagerProvider = notificationSyncManagerProvider;
    this.batterySyncManagerProvider = batterySyncManagerProvider;
    this.findMyDeviceManagerProvider = findMyDeviceManagerProvider;
    this.mediaSyncManagerProvider = mediaSyncManagerProvider;
    this.callStateSyncManagerProvider = callStateSyncManagerProvider;
    this.smsSyncManagerProvider = smsSyncManagerProvider;
    this.webcamStreamManagerProvider = webcamStreamManagerProvider;
    this.webRtcManagerProvider = webRtcManagerProvider;
  }

  /**
   * Each call asks every provider once and overwrites any values set by an earlier injection. If a
   * provider throws partway, fields set before it keep their new values and later fields are left
   * untouched.
   */
  @Override
  public void injectMembers(ConnectionService instance) {
    // Arguments are evaluated before the setter runs. With a null instance, this provider is still
    // asked for a value before the NullPointerException on assignment.
    injectConnectionRepository(instance, connectionRepositoryProvider.get());
    injectClipboardSyncManager(instance, clipboardSyncManagerProvider.get());
    injectFileTransferManager(instance, fileTransferManagerProvider.get());
    injectNotificationSyncManager(instance, notificationSyncManagerProvider.get());
    injectBatterySyncManager(instance, batterySyncManagerProvider.get());
    injectFindMyDeviceManager(instance, findMyDeviceManagerProvider.get());
    injectMediaSyncManager(instance, mediaSyncManagerProvider.get());
    injectCallStateSyncManager(instance, callStateSyncManagerProvider.get());
    injectSmsSyncManager(instance, smsSyncManagerProvider.get());
    injectWebcamStreamManager(instance, webcamStreamManagerProvider.get());
    // WebRtcManager is set last. Nothing here relies on that order, but a provider that fails
    // earlier in the list leaves this field unset.
    injectWebRtcManager(instance, webRtcManagerProvider.get());
  }

  /**
   * Arguments pass to the constructor by position. Every provider has a distinct type, so a
   * misordered call fails to compile rather than wiring the wrong field.
   */
  public static MembersInjector<ConnectionService> create(
      Provider<ConnectionRepository> connectionRepositoryProvider,
      Provider<ClipboardSyncManager> clipboardSyncManagerProvider,
      Provider<FileTransferManager> fileTransferManagerProvider,
      Provider<NotificationSyncManager> notificationSyncManagerProvider,
      Provider<BatterySyncManager> batterySyncManagerProvider,
      Provider<FindMyDeviceManager> findMyDeviceManagerProvider,
      Provider<MediaSyncManager> mediaSyncManagerProvider,
      Provider<CallStateSyncManager> callStateSyncManagerProvider,
      Provider<SmsSyncManager> smsSyncManagerProvider,
      Provider<WebcamStreamManager> webcamStreamManagerProvider,
      Provider<WebRtcManager> webRtcManagerProvider) {
    // Builds a new injector on each call, and nothing here shares instances between injectors.
    return new ConnectionService_MembersInjector(connectionRepositoryProvider, clipboardSyncManagerProvider, fileTransferManagerProvider, notificationSyncManagerProvider, batterySyncManagerProvider, findMyDeviceManagerProvider, mediaSyncManagerProvider, callStateSyncManagerProvider, smsSyncManagerProvider, webcamStreamManagerProvider, webRtcManagerProvider);
  }

  /**
   * Writes the value straight into the field with no null check, so a null argument is stored as
   * is.
   */
  public static void injectConnectionRepository(ConnectionService instance,
      ConnectionRepository connectionRepository) {
    instance.connectionRepository = connectionRepository;
  }

  /**
   * Can be called on its own to replace just this one field without touching the other ten.
   */
  public static void injectClipboardSyncManager(ConnectionService instance,
      ClipboardSyncManager clipboardSyncManager) {
    instance.clipboardSyncManager = clipboardSyncManager;
  }

  public static void injectFileTransferManager(ConnectionService instance,
      FileTransferManager fileTransferManager) {
    instance.fileTransferManager = fileTransferManager;
  }

  /**
   * NotificationSyncListenerService also receives a NotificationSyncManager. Whether both services
   * get the same object depends on the provider passed in.
   */
  public static void injectNotificationSyncManager(ConnectionService instance,
      NotificationSyncManager notificationSyncManager) {
    instance.notificationSyncManager = notificationSyncManager;
  }

  public static void injectBatterySyncManager(ConnectionService instance,
      BatterySyncManager batterySyncManager) {
    instance.batterySyncManager = batterySyncManager;
  }

  public static void injectFindMyDeviceManager(ConnectionService instance,
      FindMyDeviceManager findMyDeviceManager) {
    instance.findMyDeviceManager = findMyDeviceManager;
  }

  public static void injectMediaSyncManager(ConnectionService instance,
      MediaSyncManager mediaSyncManager) {
    instance.mediaSyncManager = mediaSyncManager;
  }

  public static void injectCallStateSyncManager(ConnectionService instance,
      CallStateSyncManager callStateSyncManager) {
    instance.callStateSyncManager = callStateSyncManager;
  }

  public static void injectSmsSyncManager(ConnectionService instance,
      SmsSyncManager smsSyncManager) {
    instance.smsSyncManager = smsSyncManager;
  }

  public static void injectWebcamStreamManager(ConnectionService instance,
      WebcamStreamManager webcamStreamManager) {
    instance.webcamStreamManager = webcamStreamManager;
  }

  /**
   * Last of the eleven setters. Each one writes exactly one field and reads none, so they can run
   * in any order.
   */
  public static void injectWebRtcManager(ConnectionService instance,
      WebRtcManager webRtcManager) {
    instance.webRtcManager = webRtcManager;
  }
}
