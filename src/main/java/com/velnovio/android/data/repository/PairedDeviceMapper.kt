package com.velnovio.android.data.repository

import com.velnovio.android.data.local.PairedDeviceEntity
import com.velnovio.android.domain.model.PairedDevice

/**
 * The entity stores no token, so callers must supply authToken separately.
 */
fun PairedDeviceEntity.toDomain(authToken: String) = PairedDevice(
    id = id,
    deviceName = deviceName,
    ipAddress = ipAddress,
    port = port,
    authToken = authToken,
    pairedAt = pairedAt
)

/**
 * authToken is dropped here because the entity has no field for it.
 */
fun PairedDevice.toEntity() = PairedDeviceEntity(
    id = id,
    deviceName = deviceName,
    ipAddress = ipAddress,
    port = port,
    pairedAt = pairedAt
)
