/*
 * Supplies DeviceIdentity objects for injection. create wraps a Context provider, and each get
 * call fetches a Context and builds a new DeviceIdentity from it through newInstance.
 */
package com.velnovio.android.util;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class DeviceIdentity_Factory implements Factory<DeviceIdentity> {
  private final Provider<Context> contextProvider;

  private DeviceIdentity_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public DeviceIdentity get() {
    return newInstance(contextProvider.get());
  }

  public static DeviceIdentity_Factory create(Provider<Context> contextProvider) {
    return new DeviceIdentity_Factory(contextProvider);
  }

  public static DeviceIdentity newInstance(Context context) {
    return new DeviceIdentity(context);
  }
}
