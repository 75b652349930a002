/*
 * Declares one method that fills the injected fields of an existing
 * RemoteControlAccessibilityService.
 */
package com.velnovio.android.service;

public interface RemoteControlAccessibilityService_GeneratedInjector {
  void injectRemoteControlAccessibilityService(
      RemoteControlAccessibilityService remoteControlAccessibilityService);
}
