/*
 * Supplies a PairedDeviceDao by taking an AppDatabase from its provider and handing it to
 * DatabaseModule's shared INSTANCE. The constructor is private, so create is the only way to get a
 * factory. The static method serves callers that already hold a database.
 */
package com.velnovio.android.di;

import com.velnovio.android.data.local.AppDatabase;
import com.velnovio.android.data.local.PairedDeviceDao;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

public final class DatabaseModule_ProvidePairedDeviceDaoFactory implements Factory<PairedDeviceDao> {
  private final Provider<AppDatabase> databaseProvider;

  private DatabaseModule_ProvidePairedDeviceDaoFactory(Provider<AppDatabase> databaseProvider) {
    this.databaseProvider = databaseProvider;
  }

  @Override
  public PairedDeviceDao get() {
    return providePairedDeviceDao(databaseProvider.get());
  }

  public static DatabaseModule_ProvidePairedDeviceDaoFactory create(
      Provider<AppDatabase> databaseProvider) {
    return new DatabaseModule_ProvidePairedDeviceDaoFactory(databaseProvider);
  }

  public static PairedDeviceDao providePairedDeviceDao(AppDatabase database) {
    // A null from the module method becomes a NullPointerException here.
    return Preconditions.checkNotNullFromProvides(DatabaseModule.INSTANCE.providePairedDeviceDao(database));
  }
}
