/*
 * Qualifier selecting the pairing HTTP client; kept in bytecode but not visible to runtime
 * reflection.
 */
package com.velnovio.android.di

import javax.inject.Qualifier

@Qualifier
@Retention(AnnotationRetention.BINARY)
annotation class PairingHttpClient
