package com.velnovio.android.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

/** Room entity for a device that has been paired with this Android device. */
@Entity(tableName = "paired_devices")
data class PairedDeviceEntity(
    @PrimaryKey val id: String,
    val deviceName: String,
    val ipAddress: String,
    val port: Int,
    val pairedAt: Long,
)
