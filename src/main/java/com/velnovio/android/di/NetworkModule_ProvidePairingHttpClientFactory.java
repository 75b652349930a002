/*
 * Supplies the OkHttpClient for pairing requests: get pulls a base client from its provider and
 * passes it to NetworkModule's INSTANCE. The only way to build the factory is create.
 */
package com.velnovio.android.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

import okhttp3.OkHttpClient;

public final class NetworkModule_ProvidePairingHttpClientFactory implements Factory<OkHttpClient> {
  private final Provider<OkHttpClient> baseClientProvider;

  private NetworkModule_ProvidePairingHttpClientFactory(Provider<OkHttpClient> baseClientProvider) {
    this.baseClientProvider = baseClientProvider;
  }

  @Override
  public OkHttpClient get() {
    return providePairingHttpClient(baseClientProvider.get());
  }

  public static NetworkModule_ProvidePairingHttpClientFactory create(
      Provider<OkHttpClient> baseClientProvider) {
    return new NetworkModule_ProvidePairingHttpClientFactory(baseClientProvider);
  }

  public static OkHttpClient providePairingHttpClient(OkHttpClient baseClient) {
    // Fails with a NullPointerException if the module method returns null, rather than handing
    // null to dependents.
    return Preconditions.checkNotNullFromProvides(NetworkModule.INSTANCE.providePairingHttpClient(baseClient));
  }
}
