/*
 * Builds PairingViewModel instances for dependency injection. create stores one Provider per
 * constructor dependency. Each get call then pulls a value from every provider and hands them to
 * newInstance, which calls the PairingViewModel constructor. The eleven providers sit in final
 * fields set once, so the factory's own state never changes after create returns.
 */
package com.velnovio.android.ui.pairing;

import android.content.Context;

import com.velnovio.android.data.repository.ClipboardSyncManager;
import com.velnovio.android.data.repository.ConnectionRepository;
import com.velnovio.android.data.repository.FileTransferManager;
import com.velnovio.android.data.repository.MediaSyncManager;
import com.velnovio.android.data.repository.NotificationSyncManager;
import com.velnovio.android.data.repository.ScreenShareController;
import com.velnovio.android.data.repository.SmsSyncManager;
import com.velnovio.android.data.repository.WebcamStreamManager;
import com.velnovio.android.domain.repository.PairingRepository;
import com.velnovio.android.domain.usecase.PairWithHostUseCase;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class PairingViewModel_Factory implements Factory<PairingViewModel> {
  /**
   * Each field holds the provider for one constructor argument, kept in the same order as the
   * parameters of newInstance and of PairingViewModel's constructor.
   */
  private final Provider<Context> contextProvider;

  private final Provider<PairWithHostUseCase> pairWithHostProvider;

  private final Provider<PairingRepository> pairingRepositoryProvider;

  private final Provider<ConnectionRepository> connectionRepositoryProvider;

  private final Provider<ClipboardSyncManager> clipboardSyncManagerProvider;

  private final Provider<FileTransferManager> fileTransferManagerProvider;

  private final Provider<NotificationSyncManager> notificationSyncManagerProvider;

  private final Provider<MediaSyncManager> mediaSyncManagerProvider;

  private final Provider<WebcamStreamManager> webcamStreamManagerProvider;

  private final Provider<ScreenShareController> screenShareControllerProvider;

  private final Provider<SmsSyncManager> smsSyncManagerProvider;

  /**
   * Private, so a factory can only be obtained through create. It stores the providers without
   * calling any of them, so no dependency is built until get runs.
   */
  private PairingViewModel_Factory(Provider<Context> contextProvider,
      Provider<PairWithHostUseCase> pairWithHostProvider,
      Provider<PairingRepository> pairingRepositoryProvider,
      Provider<ConnectionRepository> connectionRepositoryProvider,
      Provider<ClipboardSyncManager> clipboardSyncManagerProvider,
      Provider<FileTransferManager> fileTransferManagerProvider,
      Provider<NotificationSyncManager> notificationSyncManagerProvider,
      Provider<MediaSyncManager> mediaSyncManagerProvider,
      Provider<WebcamStreamManager> webcamStreamManagerProvider,
      Provider<ScreenShareController> screenShareControllerProvider,
      Provider<SmsSyncManager> smsSyncManagerProvider) {
    this.contextProvider = contextProvider;
    this.pairWithHostProvider = pairWithHostProvider;
    this.pairingRepositoryProvider = pairingRepositoryProvider;
    this.connectionRepositoryProvider = connectionRepositoryProvider;
    this.clipboardSyncManagerProvider = clipboardSyncManagerProvider;
    this.fileTransferManagerProvider = fileTransferManagerProvider;
    this.notificationSyncManagerProvider = notificationSyncManagerProvider;
    this.mediaSyncManagerProvider = mediaSyncManagerProvider;
    this.webcamStreamManagerProvider = webcamStreamManagerProvider;
    this.screenShareControllerProvider = screenShareControllerProvider;
    this.smsSyncManagerProvider = smsSyncManagerProvider;
  }

  /**
   * Returns a new PairingViewModel on every call, because newInstance always uses new. Whether the
   * dependencies passed in are fresh or shared is decided by each provider, not by this method.
   */
  @Override
  public PairingViewModel get() {
    // Java evaluates arguments left to right, so the providers are queried in parameter order,
    // from context through SMS sync. Any work a provider does to build its value happens in that
    // order too.
    return newInstance(contextProvider.get(), pairWithHostProvider.get(), pairingRepositoryProvider.get(), connectionRepositoryProvider.get(), clipboardSyncManagerProvider.get(), fileTransferManagerProvider.get(), notificationSyncManagerProvider.get(), mediaSyncManagerProvider.get(), webcamStreamManagerProvider.get(), screenShareControllerProvider.get(), smsSyncManagerProvider.get());
  }

  /**
   * Static entry point for wiring code. It passes the eleven providers straight to the private
   * constructor, position for position, so callers must supply them in this parameter order.
   */
  public static PairingViewModel_Factory create(Provider<Context> contextProvider,
      Provider<PairWithHostUseCase> pairWithHostProvider,
      Provider<PairingRepository> pairingRepositoryProvider,
      Provider<ConnectionRepository> connectionRepositoryProvider,
      Provider<ClipboardSyncManager> clipboardSyncManagerProvider,
      Provider<FileTransferManager> fileTransferManagerProvider,
      Provider<NotificationSyncManager> notificationSyncManagerProvider,
      Provider<MediaSyncManager> mediaSyncManagerProvider,
      Provider<WebcamStreamManager> webcamStreamManagerProvider,
      Provider<ScreenShareController> screenShareControllerProvider,
      Provider<SmsSyncManager> smsSyncManagerProvider) {
    return new PairingViewModel_Factory(contextProvider, pairWithHostProvider, pairingRepositoryProvider, connectionRepositoryProvider, clipboardSyncManagerProvider, fileTransferManagerProvider, notificationSyncManagerProvider, mediaSyncManagerProvider, webcamStreamManagerProvider, screenShareControllerProvider, smsSyncManagerProvider);
  }

  /**
   * Kept separate from get so code that already holds the dependency objects can build the view
   * model directly, with no providers involved.
   */
  public static PairingViewModel newInstance(Context context, PairWithHostUseCase pairWithHost,
      PairingRepository pairingRepository, ConnectionRepository connectionRepository,
      ClipboardSyncManager clipboardSyncManager, FileTransferManager fileTransferManager,
      NotificationSyncManager notificationSyncManager, MediaSyncManager mediaSyncManager,
      WebcamStreamManager webcamStreamManager, ScreenShareController screenShareController,
      SmsSyncManager smsSyncManager) {
    return new PairingViewModel(context, pairWithHost, pairingRepository, connectionRepository, clipboardSyncManager, fileTransferManager, notificationSyncManager, mediaSyncManager, webcamStreamManager, screenShareController, smsSyncManager);
  }
}
