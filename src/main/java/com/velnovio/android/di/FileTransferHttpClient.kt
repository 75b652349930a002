/*
 * Dagger qualifier that keeps this HTTP client binding apart from same-typed ones.
 */
package com.velnovio.android.di

import javax.inject.Qualifier

@Qualifier
@Retention(AnnotationRetention.BINARY)
annotation class FileTransferHttpClient
