/*
 * Checks the paired-device DAO against a Room database file. An upsert with an existing id
 * replaces that row, observeAll lists rows by pairedAt with the newest first, and deleting an id
 * that is not stored goes through without error.
 */
package com.velnovio.android.data

import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.velnovio.android.data.local.AppDatabase
import com.velnovio.android.data.local.PairedDeviceEntity
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PairedDeviceDaoTest {
    @Test
    fun upsertReplacesByIdListsNewestFirstAndDeletes() = runBlocking {
        val database = Room.databaseBuilder(ApplicationProvider.getApplicationContext(), AppDatabase::class.java, "test.db")
            .build()
        val dao = database.pairedDeviceDao()
        dao.upsert(PairedDeviceEntity("a", "Old PC", "10.0.0.1", 1, pairedAt = 100))
        dao.upsert(PairedDeviceEntity("b", "Laptop", "10.0.0.2", 2, pairedAt = 200))
        // Reusing id "a" with pairedAt 300 must replace the first row, which leaves two rows
        // ordered 300 then 200.
        dao.upsert(PairedDeviceEntity("a", "Desk PC", "10.0.0.3", 3, pairedAt = 300))

        assertEquals(listOf("Desk PC", "Laptop"), dao.observeAll().first().map { it.deviceName })
        assertEquals(PairedDeviceEntity("a", "Desk PC", "10.0.0.3", 3, 300), dao.getById("a"))
        dao.deleteById("a")
        dao.deleteById("missing")
        assertNull(dao.getById("a"))
        assertEquals(listOf("b"), dao.observeAll().first().map { it.id })
        database.close()
    }
}
