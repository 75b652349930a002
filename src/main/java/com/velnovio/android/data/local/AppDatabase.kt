/*
 * Declares the Room database at schema version 2, holding only the paired_devices table and
 * exposing its DAO.
 */
package com.velnovio.android.data.local

import androidx.room.Database
import androidx.room.RoomDatabase

/**
 * App-level Room database.
 */
@Database(entities = [PairedDeviceEntity::class], version = 2, exportSchema = true)
abstract class AppDatabase : RoomDatabase() {
    abstract fun pairedDeviceDao(): PairedDeviceDao
}
