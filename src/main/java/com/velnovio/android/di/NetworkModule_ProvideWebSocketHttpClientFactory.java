/*
 * Supplies the OkHttpClient for WebSocket connections by feeding a base client from its provider
 * into NetworkModule's shared INSTANCE. Because the constructor is private, callers must use
 * create.
 */
package com.velnovio.android.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

import okhttp3.OkHttpClient;

public final class NetworkModule_ProvideWebSocketHttpClientFactory implements Factory<OkHttpClient> {
  private final Provider<OkHttpClient> baseClientProvider;

  private NetworkModule_ProvideWebSocketHttpClientFactory(Provider<OkHttpClient> baseClientProvider) {
    this.baseClientProvider = baseClientProvider;
  }

  @Override
  public OkHttpClient get() {
    return provideWebSocketHttpClient(baseClientProvider.get());
  }

  public static NetworkModule_ProvideWebSocketHttpClientFactory create(
      Provider<OkHttpClient> baseClientProvider) {
    return new NetworkModule_ProvideWebSocketHttpClientFactory(baseClientProvider);
  }

  /**
   * Callers holding a base client can call this directly. A null result from the module becomes a
   * NullPointerException.
   */
  public static OkHttpClient provideWebSocketHttpClient(OkHttpClient baseClient) {
    return Preconditions.checkNotNullFromProvides(NetworkModule.INSTANCE.provideWebSocketHttpClient(baseClient));
  }
}
