/*
 * Binds the PairingRepository interface to PairingRepositoryImpl, so every injection of the
 * interface shares one singleton implementation.
 */
package com.velnovio.android.di

import com.velnovio.android.data.repository.PairingRepositoryImpl
import com.velnovio.android.domain.repository.PairingRepository

import dagger.Binds
import dagger.Module

import javax.inject.Singleton

@Module
abstract class RepositoryModule {
    @Binds
    @Singleton
    abstract fun bindPairingRepository(
        impl: PairingRepositoryImpl
    ): PairingRepository
}
