package com.velnovio.android.di

import dagger.Module
import dagger.Provides
import java.util.concurrent.TimeUnit
import javax.inject.Singleton
import kotlinx.serialization.json.Json
import okhttp3.OkHttpClient

@Module
object NetworkModule {
    @Provides
    @Singleton
    fun provideJson(): Json = Json { ignoreUnknownKeys = true }

    @Provides
    @Singleton
    fun provideOkHttpClient(): OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .build()

    /** Pings keep the long-lived socket alive and reveal a dead peer. */
    @Provides
    @Singleton
    @WebSocketHttpClient
    fun provideWebSocketHttpClient(baseClient: OkHttpClient): OkHttpClient = baseClient.newBuilder()
        .readTimeout(0, TimeUnit.MILLISECONDS)
        .pingInterval(20, TimeUnit.SECONDS)
        .build()

    /** The PC may wait for its user to confirm the pairing before it answers. */
    @Provides
    @Singleton
    @PairingHttpClient
    fun providePairingHttpClient(baseClient: OkHttpClient): OkHttpClient = baseClient.newBuilder()
        .readTimeout(60, TimeUnit.SECONDS)
        .build()

    /** An upload lasts as long as the file takes; only a stalled socket fails it. */
    @Provides
    @Singleton
    @FileTransferHttpClient
    fun provideFileTransferHttpClient(baseClient: OkHttpClient): OkHttpClient = baseClient.newBuilder()
        .writeTimeout(60, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .build()
}
