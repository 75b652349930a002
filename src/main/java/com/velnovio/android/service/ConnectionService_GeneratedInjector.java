/*
 * Declares one method that fills the injected fields of an existing ConnectionService.
 */
package com.velnovio.android.service;

public interface ConnectionService_GeneratedInjector {
  void injectConnectionService(ConnectionService connectionService);
}
