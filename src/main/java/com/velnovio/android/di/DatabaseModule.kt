/*
 * Builds the Room database file named by DATABASE_NAME and hands out its paired-device DAO for
 * injection.
 */
package com.velnovio.android.di

import android.content.Context
import androidx.room.Room
import com.velnovio.android.data.local.AppDatabase
import com.velnovio.android.data.local.PairedDeviceDao
import dagger.Module
import dagger.Provides
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Singleton

private const val DATABASE_NAME = "velnovio.db"

@Module
object DatabaseModule {
    @Provides
    @Singleton
    fun provideDatabase(@ApplicationContext context: Context): AppDatabase =
        Room.databaseBuilder(context, AppDatabase::class.java, DATABASE_NAME).build()

    /**
     * Unscoped, so each injection calls pairedDeviceDao() again on the one singleton database.
     */
    @Provides
    fun providePairedDeviceDao(database: AppDatabase): PairedDeviceDao = database.pairedDeviceDao()
}
