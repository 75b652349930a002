package com.velnovio.android.util

import android.content.Context
import android.os.Build
import android.provider.Settings
import dagger.hilt.android.qualifiers.ApplicationContext
import java.util.UUID
import javax.inject.Inject

/**
 * This phone's identity as the PC sees it. The id is made once and kept in the app's
 * preferences, so it stays the same across launches.
 */
class DeviceIdentity @Inject constructor(
    @param:ApplicationContext private val context: Context,
) {
    fun getDeviceId(): String {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        return prefs.getString(KEY_DEVICE_ID, null)
            ?: UUID.randomUUID().toString().also { prefs.edit().putString(KEY_DEVICE_ID, it).apply() }
    }

    /** The name the user gave the phone, or its maker and model when it has none. */
    fun getDeviceName(): String =
        Settings.Global.getString(context.contentResolver, Settings.Global.DEVICE_NAME)
            ?.takeIf { it.isNotBlank() }
            ?: "${Build.MANUFACTURER} ${Build.MODEL}"

    private companion object {
        const val PREFS_NAME = "velnovio_identity"
        const val KEY_DEVICE_ID = "device_id"
    }
}
