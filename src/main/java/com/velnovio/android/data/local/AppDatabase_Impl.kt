/*
 * Backs AppDatabase for Room. The open delegate creates, drops and checks paired_devices, and the
 * invalidation tracker watches that table so observing queries re-run after writes.
 * pairedDeviceDao returns one shared PairedDeviceDao_Impl. The CREATE statement, the columns
 * expected in onValidateSchema and PairedDeviceEntity must be kept in step with each other.
 */
package com.velnovio.android.data.local

import androidx.room.InvalidationTracker
import androidx.room.RoomDatabase
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.dropFtsSyncTriggers
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.sqlite.execSQL
import androidx.sqlite.SQLiteConnection
import kotlin.reflect.KClass

@Suppress("ktlint", "DEPRECATION")
public class AppDatabase_Impl : AppDatabase() {
  /**
   * Created on the first pairedDeviceDao() call and reused after that; Kotlin's default lazy is
   * synchronized, so concurrent first calls still get a single instance.
   */
  private val _pairedDeviceDao: Lazy<PairedDeviceDao> = lazy {
    PairedDeviceDao_Impl(this)
  }

  protected override fun createOpenDelegate(): RoomOpenDelegate {
    // Version 2 matches the @Database annotation; the first hash is the same value createAllTables
    // writes into room_master_table, so the two must change together.
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(2,
        "8126f1bf92b3c951882c93fde5989225", "1fea036f0fe2580e7d7a9a29bb1851c6") {
      public override fun createAllTables(connection: SQLiteConnection) {
        connection.execSQL("CREATE TABLE IF NOT EXISTS `paired_devices` (`id` TEXT NOT NULL, `deviceName` TEXT NOT NULL, `ipAddress` TEXT NOT NULL, `port` INTEGER NOT NULL, `pairedAt` INTEGER NOT NULL, PRIMARY KEY(`id`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        // INSERT OR REPLACE keeps one row for that id, so running this again overwrites the stored
        // hash instead of adding a duplicate row.
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '8126f1bf92b3c951882c93fde5989225')")
      }

      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `paired_devices`")
      }

      public override fun onCreate(connection: SQLiteConnection) {
      }

      public override fun onOpen(connection: SQLiteConnection) {
        // Starts the invalidation tracker on the opened connection; without it, flows such as
        // observeAll would not re-emit after writes.
        internalInitInvalidationTracker(connection)
      }

      public override fun onPreMigrate(connection: SQLiteConnection) {
        // Clears any FTS sync triggers before a migration alters tables; this database declares no
        // FTS tables.
        dropFtsSyncTriggers(connection)
      }

      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      public override fun onValidateSchema(connection: SQLiteConnection):
          RoomOpenDelegate.ValidationResult {
        val _columnsPairedDevices: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // Arguments begin with name, type, not-null and primary-key position; id is key position 1
        // and every other column is 0, so it is not part of the key.
        _columnsPairedDevices.put("id", TableInfo.Column("id", "TEXT", true, 1, null, 1))
        _columnsPairedDevices.put("deviceName", TableInfo.Column("deviceName", "TEXT", true, 0,
            null, 1))
        _columnsPairedDevices.put("ipAddress", TableInfo.Column("ipAddress", "TEXT", true, 0, null,
            1))
        _columnsPairedDevices.put("port", TableInfo.Column("port", "INTEGER", true, 0, null, 1))
        _columnsPairedDevices.put("pairedAt", TableInfo.Column("pairedAt", "INTEGER", true, 0, null,
            1))
        val _foreignKeysPairedDevices: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesPairedDevices: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoPairedDevices: TableInfo = TableInfo("paired_devices", _columnsPairedDevices,
            _foreignKeysPairedDevices, _indicesPairedDevices)
        // Reads the table layout actually present in the open database for comparison with the
        // expected TableInfo.
        val _existingPairedDevices: TableInfo = read(connection, "paired_devices")
        if (!_infoPairedDevices.equals(_existingPairedDevices)) {
          // A mismatch reports both layouts, expected then found, so the difference shows in the
          // failure message.
          return RoomOpenDelegate.ValidationResult(false,
              "paired_devices(com.velnovio.android.data.local.PairedDeviceEntity).\n Expected:\n${_infoPairedDevices}\n Found:\n${_existingPairedDevices}")
        }
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "paired_devices")
  }

  public override fun clearAllTables() {
    // The false argument says the table has no foreign keys, so clearing needs no foreign-key
    // handling.
    super.performClear(false, "paired_devices")
  }

  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    _typeConvertersMap.put(PairedDeviceDao::class, PairedDeviceDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    // Empty, because this database declares no auto-migration specs or auto-migrations.
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  public override
      fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>):
      List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  public override fun pairedDeviceDao(): PairedDeviceDao = _pairedDeviceDao.value
}
