/*
 * Registers PairingViewModel in two maps keyed by its class name. BindsModule maps the key to the
 * view model itself, typed as ViewModel, and KeyModule maps the same key to true.
 */
package com.velnovio.android.ui.pairing;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class PairingViewModel_HiltModules {
  private PairingViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(PairingViewModel.class)
    public abstract ViewModel binds(PairingViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    /**
     * The value is a constant marker, so only the presence of the key carries meaning.
     */
    @Provides
    @IntoMap
    @LazyClassKey(PairingViewModel.class)
    public static boolean provide() {
      return true;
    }
  }
}
