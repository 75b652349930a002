/*
 * Declares one method that fills the injected fields of an existing ScreenCaptureService.
 */
package com.velnovio.android.service;

public interface ScreenCaptureService_GeneratedInjector {
  void injectScreenCaptureService(ScreenCaptureService screenCaptureService);
}
