@file:JvmName("ConnectionRepositoryKt")

package com.velnovio.android.data.repository

import android.net.nsd.NsdServiceInfo
import android.os.Build

/**
 * DNS-SD service type; the trailing dot is part of the type string.
 */
internal const val NSD_SERVICE_TYPE = "_ecobridge._tcp."

/** Number of failed resolve attempts after which discovery is restarted. */
internal const val REDISCOVER_AFTER_ATTEMPTS = 3

internal fun NsdServiceInfo.resolvedHostAddress(): String? =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
        // Null when the service has not been resolved yet.
        host?.hostAddress
    } else {
        // Below API 34 the host is read through the deprecated getter; null when not resolved.
        @Suppress("DEPRECATION")
        host?.hostAddress
    }
