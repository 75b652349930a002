package com.velnovio.android.data.local

import android.content.Context
import android.content.SharedPreferences

import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

import dagger.hilt.android.qualifiers.ApplicationContext

import javax.inject.Inject
import javax.inject.Singleton

import timber.log.Timber

/**
 * Encrypted storage for per-device tokens, kept in EncryptedSharedPreferences under a
 * Keystore-backed AES-256 GCM master key.
 *
 * If the existing preferences file cannot be opened, it is deleted and an empty one is
 * created in its place.
 */
@Singleton
class SecureTokenStore @Inject constructor(
    @param:ApplicationContext private val context: Context,
) {
    private var prefs: SharedPreferences? = null
    private val lock = Any()

    private fun prefs(): SharedPreferences = prefs ?: synchronized(lock) {
        prefs ?: create().also { prefs = it }
    }

    private fun create(): SharedPreferences = try {
        val masterKey = MasterKey.Builder(context)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build()
        EncryptedSharedPreferences.create(
            context,
            FILE_NAME,
            masterKey,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
        )
    } catch (e: Exception) {
        Timber.e(e, "SecureTokenStore unreadable - wiping and starting fresh")
        // Drop the unreadable file so a fresh, empty one can be created.
        context.deleteSharedPreferences(FILE_NAME)
        val masterKey = MasterKey.Builder(context)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build()
        EncryptedSharedPreferences.create(
            context,
            FILE_NAME,
            masterKey,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
        )
    }

    fun save(deviceId: String, token: String) {
        prefs().edit().putString(key(deviceId), token).apply()
    }

    fun load(deviceId: String): String? = prefs().getString(key(deviceId), null)

    fun remove(deviceId: String) {
        prefs().edit().remove(key(deviceId)).apply()
    }

    private fun key(deviceId: String) = "device_token_$deviceId"

    private companion object {
        const val FILE_NAME = "velnovio_secure_prefs"
    }
}
