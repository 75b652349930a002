/*
 * Sets a RemoteControlAccessibilityService's ConnectionRepository and ScreenShareController from
 * two held providers. injectMembers asks each provider once, in that order, and passes the value
 * to a static setter that assigns the field directly. create is the only way to construct the
 * injector.
 */
package com.velnovio.android.service;

import com.velnovio.android.data.repository.ConnectionRepository;
import com.velnovio.android.data.repository.ScreenShareController;

import dagger.MembersInjector;
import dagger.internal.Provider;

public final class RemoteControlAccessibilityService_MembersInjector implements MembersInjector<RemoteControlAccessibilityService> {
  private final Provider<ConnectionRepository> connectionRepositoryProvider;

  private final Provider<ScreenShareController> screenShareControllerProvider;

  private RemoteControlAccessibilityService_MembersInjector(
      Provider<ConnectionRepository> connectionRepositoryProvider,
      Provider<ScreenShareController> screenShareControllerProvider) {
    this.connectionRepositoryProvider = connectionRepositoryProvider;
    this.screenShareControllerProvider = screenShareControllerProvider;
  }

  @Override
  public void injectMembers(RemoteControlAccessibilityService instance) {
    // If this provider throws, the screen share controller is never requested and both fields keep
    // their earlier values.
    injectConnectionRepository(instance, connectionRepositoryProvider.get());
    injectScreenShareController(instance, screenShareControllerProvider.get());
  }

  /**
   * The two providers have different types, so swapping the arguments fails to compile instead of
   * crossing the fields.
   */
  public static MembersInjector<RemoteControlAccessibilityService> create(
      Provider<ConnectionRepository> connectionRepositoryProvider,
      Provider<ScreenShareController> screenShareControllerProvider) {
    return new RemoteControlAccessibilityService_MembersInjector(connectionRepositoryProvider, screenShareControllerProvider);
  }

  public static void injectConnectionRepository(RemoteControlAccessibilityService instance,
      ConnectionRepository connectionRepository) {
    instance.connectionRepository = connectionRepository;
  }

  /**
   * Stores the argument without any null check. ScreenCaptureService's injector has a setter of
   * the same shape for the same type.
   */
  public static void injectScreenShareController(RemoteControlAccessibilityService instance,
      ScreenShareController screenShareController) {
    instance.screenShareController = screenShareController;
  }
}
