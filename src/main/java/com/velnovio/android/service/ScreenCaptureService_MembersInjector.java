/*
 * Gives an existing ScreenCaptureService its four dependencies: a ConnectionRepository, a
 * WebRtcManager, a PairedDeviceDao and a ScreenShareController. injectMembers asks each provider
 * once, in that order. It hands each value to a static setter that writes the service's field
 * directly. The setters can also be used one by one, and create is the only way to build the
 * injector.
 */
package com.velnovio.android.service;

import com.velnovio.android.data.local.PairedDeviceDao;
import com.velnovio.android.data.remote.webrtc.WebRtcManager;
import com.velnovio.android.data.repository.ConnectionRepository;
import com.velnovio.android.data.repository.ScreenShareController;

import dagger.MembersInjector;
import dagger.internal.Provider;

public final class ScreenCaptureService_MembersInjector implements MembersInjector<ScreenCaptureService> {
  private final Provider<ConnectionRepository> connectionRepositoryProvider;

  private final Provider<WebRtcManager> webRtcManagerProvider;

  /**
   * Held like the others, and not asked for anything until injectMembers runs.
   */
  private final Provider<PairedDeviceDao> pairedDeviceDaoProvider;

  private final Provider<ScreenShareController> screenShareControllerProvider;

  private ScreenCaptureService_MembersInjector(
      Provider<ConnectionRepository> connectionRepositoryProvider,
      Provider<WebRtcManager> webRtcManagerProvider,
      Provider<PairedDeviceDao> pairedDeviceDaoProvider,
      Provider<ScreenShareController> screenShareControllerProvider) {
    this.connectionRepositoryProvider = connectionRepositoryProvider;
    this.webRtcManagerProvider = webRtcManagerProvider;
    this.pairedDeviceDaoProvider = pairedDeviceDaoProvider;
    this.screenShareControllerProvider = screenShareControllerProvider;
  }

  /**
   * A second call overwrites all four fields. If a provider throws, the fields before it are
   * updated and the fields after it are unchanged.
   */
  @Override
  public void injectMembers(ScreenCaptureService instance) {
    injectConnectionRepository(instance, connectionRepositoryProvider.get());
    injectWebRtcManager(instance, webRtcManagerProvider.get());
    injectPairedDeviceDao(instance, pairedDeviceDaoProvider.get());
    injectScreenShareController(instance, screenShareControllerProvider.get());
  }

  /**
   * Parameter order mirrors the constructor. The four types differ, so a misordered call does not
   * compile.
   */
  public static MembersInjector<ScreenCaptureService> create(
      Provider<ConnectionRepository> connectionRepositoryProvider,
      Provider<WebRtcManager> webRtcManagerProvider,
      Provider<PairedDeviceDao> pairedDeviceDaoProvider,
      Provider<ScreenShareController> screenShareControllerProvider) {
    return new ScreenCaptureService_MembersInjector(connectionRepositoryProvider, webRtcManagerProvider, pairedDeviceDaoProvider, screenShareControllerProvider);
  }

  public static void injectConnectionRepository(ScreenCaptureService instance,
      ConnectionRepository connectionRepository) {
    instance.connectionRepository = connectionRepository;
  }

  public static void injectWebRtcManager(ScreenCaptureService instance,
      WebRtcManager webRtcManager) {
    instance.webRtcManager = webRtcManager;
  }

  public static void injectPairedDeviceDao(ScreenCaptureService instance,
      PairedDeviceDao pairedDeviceDao) {
    // Assigns without a null check, so the service sees exactly what the caller passed.
    instance.pairedDeviceDao = pairedDeviceDao;
  }

  public static void injectScreenShareController(ScreenCaptureService instance,
      ScreenShareController screenShareController) {
    // Last of the four setters. None of them reads another field, so calling them separately in
    // any order gives the same result.
    instance.screenShareController = screenShareController;
  }
}
