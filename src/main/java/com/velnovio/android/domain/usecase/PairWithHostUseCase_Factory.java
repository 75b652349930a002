/*
 * Builds a PairWithHostUseCase from a PairingRepository taken from its provider, and create is the
 * only way to get the factory.
 */
package com.velnovio.android.domain.usecase;

import com.velnovio.android.domain.repository.PairingRepository;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class PairWithHostUseCase_Factory implements Factory<PairWithHostUseCase> {
  private final Provider<PairingRepository> repositoryProvider;

  private PairWithHostUseCase_Factory(Provider<PairingRepository> repositoryProvider) {
    this.repositoryProvider = repositoryProvider;
  }

  @Override
  public PairWithHostUseCase get() {
    // Every get makes a new use case, so two calls never return the same object.
    return newInstance(repositoryProvider.get());
  }

  public static PairWithHostUseCase_Factory create(Provider<PairingRepository> repositoryProvider) {
    return new PairWithHostUseCase_Factory(repositoryProvider);
  }

  public static PairWithHostUseCase newInstance(PairingRepository repository) {
    return new PairWithHostUseCase(repository);
  }
}
