/*
 * Supplies the OkHttpClient used for file transfers by passing a base client from its provider
 * through NetworkModule's shared INSTANCE. Instances come only from create. The static method lets
 * callers that already have a base client bypass the factory.
 */
package com.velnovio.android.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

import okhttp3.OkHttpClient;

public final class NetworkModule_ProvideFileTransferHttpClientFactory implements Factory<OkHttpClient> {
  private final Provider<OkHttpClient> baseClientProvider;

  private NetworkModule_ProvideFileTransferHttpClientFactory(
      Provider<OkHttpClient> baseClientProvider) {
    this.baseClientProvider = baseClientProvider;
  }

  @Override
  public OkHttpClient get() {
    // The base client is fetched again on each get, and this class stores no result.
    return provideFileTransferHttpClient(baseClientProvider.get());
  }

  public static NetworkModule_ProvideFileTransferHttpClientFactory create(
      Provider<OkHttpClient> baseClientProvider) {
    return new NetworkModule_ProvideFileTransferHttpClientFactory(baseClientProvider);
  }

  public static OkHttpClient provideFileTransferHttpClient(OkHttpClient baseClient) {
    return Preconditions.checkNotNullFromProvides(NetworkModule.INSTANCE.provideFileTransferHttpClient(baseClient));
  }
}
