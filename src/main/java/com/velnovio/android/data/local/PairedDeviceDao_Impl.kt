/*
 * Runs the PairedDeviceDao queries against the RoomDatabase passed in. Writes go through
 * performSuspending in a write transaction, and upsert tries an insert first, falling back to an
 * update by id when the key already exists. observeAll wraps its select in createFlow, so the list
 * is re-read after paired_devices changes. Each read prepares a statement, finds columns by name,
 * maps rows to PairedDeviceEntity, and closes the statement in finally.
 */
package com.velnovio.android.data.local

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.EntityUpsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

@Suppress("ktlint", "DEPRECATION")
public class PairedDeviceDao_Impl(
  __db: RoomDatabase,
) : PairedDeviceDao {
  private val __db: RoomDatabase

  private val __upsertAdapterOfPairedDeviceEntity: EntityUpsertAdapter<PairedDeviceEntity>
  init {
    this.__db = __db
    // Upsert first tries this insert; if the id already exists, the insert's constraint error
    // makes the adapter run the update below instead.
    this.__upsertAdapterOfPairedDeviceEntity = EntityUpsertAdapter<PairedDeviceEntity>(object : EntityInsertAdapter<PairedDeviceEntity>() {
      protected override fun createQuery(): String = "INSERT INTO `paired_devices` (`id`,`deviceName`,`ipAddress`,`port`,`pairedAt`) VALUES (?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: PairedDeviceEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.deviceName)
        statement.bindText(3, entity.ipAddress)
        // Port is stored as a SQLite integer through bindLong and read back with toInt.
        statement.bindLong(4, entity.port.toLong())
        statement.bindLong(5, entity.pairedAt)
      }
    }, object : EntityDeleteOrUpdateAdapter<PairedDeviceEntity>() {
      // Parameter 6 binds the same id as parameter 1, so the row's key never changes and an update
      // only rewrites the other four columns.
      protected override fun createQuery(): String = "UPDATE `paired_devices` SET `id` = ?,`deviceName` = ?,`ipAddress` = ?,`port` = ?,`pairedAt` = ? WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: PairedDeviceEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.deviceName)
        statement.bindText(3, entity.ipAddress)
        statement.bindLong(4, entity.port.toLong())
        statement.bindLong(5, entity.pairedAt)
        statement.bindText(6, entity.id)
      }
    })
  }

  /**
   * Not read-only and inside a transaction, so the insert and any fallback update run as one
   * write.
   */
  public override suspend fun upsert(device: PairedDeviceEntity): Unit = performSuspending(__db,
      false, true) { _connection ->
    __upsertAdapterOfPairedDeviceEntity.upsert(_connection, device)
  }

  public override fun observeAll(): Flow<List<PairedDeviceEntity>> {
    val _sql: String = "SELECT * FROM paired_devices ORDER BY pairedAt DESC"
    // createFlow runs the query once, then again whenever the invalidation tracker reports a
    // change to paired_devices, emitting a fresh list each time.
    return createFlow(__db, false, arrayOf<String>("paired_devices")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Indices are looked up by name because SELECT * gives no fixed column order; a missing
        // column throws instead of reading the wrong field.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfDeviceName: Int = getColumnIndexOrThrow(_stmt, "deviceName")
        val _columnIndexOfIpAddress: Int = getColumnIndexOrThrow(_stmt, "ipAddress")
        val _columnIndexOfPort: Int = getColumnIndexOrThrow(_stmt, "port")
        val _columnIndexOfPairedAt: Int = getColumnIndexOrThrow(_stmt, "pairedAt")
        val _result: MutableList<PairedDeviceEntity> = mutableListOf()
        // Each step() moves to the next row; an empty table yields an empty list, never null.
        while (_stmt.step()) {
          val _item: PairedDeviceEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpDeviceName: String
          _tmpDeviceName = _stmt.getText(_columnIndexOfDeviceName)
          val _tmpIpAddress: String
          _tmpIpAddress = _stmt.getText(_columnIndexOfIpAddress)
          val _tmpPort: Int
          _tmpPort = _stmt.getLong(_columnIndexOfPort).toInt()
          val _tmpPairedAt: Long
          _tmpPairedAt = _stmt.getLong(_columnIndexOfPairedAt)
          _item = PairedDeviceEntity(_tmpId,_tmpDeviceName,_tmpIpAddress,_tmpPort,_tmpPairedAt)
          _result.add(_item)
        }
        _result
      } finally {
        // Closes the statement even when a column lookup or row read throws.
        _stmt.close()
      }
    }
  }

  public override suspend fun getById(id: String): PairedDeviceEntity? {
    val _sql: String = "SELECT * FROM paired_devices WHERE id = ?"
    // Read-only and outside a transaction, since this runs a single select.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfDeviceName: Int = getColumnIndexOrThrow(_stmt, "deviceName")
        val _columnIndexOfIpAddress: Int = getColumnIndexOrThrow(_stmt, "ipAddress")
        val _columnIndexOfPort: Int = getColumnIndexOrThrow(_stmt, "port")
        val _columnIndexOfPairedAt: Int = getColumnIndexOrThrow(_stmt, "pairedAt")
        val _result: PairedDeviceEntity?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpDeviceName: String
          _tmpDeviceName = _stmt.getText(_columnIndexOfDeviceName)
          val _tmpIpAddress: String
          _tmpIpAddress = _stmt.getText(_columnIndexOfIpAddress)
          val _tmpPort: Int
          _tmpPort = _stmt.getLong(_columnIndexOfPort).toInt()
          val _tmpPairedAt: Long
          _tmpPairedAt = _stmt.getLong(_columnIndexOfPairedAt)
          _result = PairedDeviceEntity(_tmpId,_tmpDeviceName,_tmpIpAddress,_tmpPort,_tmpPairedAt)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deleting an id that is absent changes no rows and raises no error.
   */
  public override suspend fun deleteById(id: String): Unit = performSuspending(__db, false, true) {
      _connection ->
    val _sql: String = "DELETE FROM paired_devices WHERE id = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, id)
      // step() runs the delete; there are no result rows to read.
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  public companion object {
    /**
     * Empty because every column is a String, Int or Long that binds directly.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
