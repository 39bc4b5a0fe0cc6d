package com.drabevan.notes.core

import androidx.room.InvalidationTracker
import androidx.room.RoomDatabase
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.dropFtsSyncTriggers
import androidx.room.util.TableInfo.Companion.read
import androidx.sqlite.execSQL
import androidx.sqlite.SQLiteConnection
import javax.`annotation`.processing.Generated
import kotlin.reflect.KClass

@Generated(value = ["androidx.room.RoomProcessor"])
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class LocalDatabase_Impl : LocalDatabase() {
  private val _localDao: Lazy<LocalDao> = lazy {
    LocalDao_Impl(this)
  }

  protected override fun createOpenDelegate(): RoomOpenDelegate {
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(2,
        "fea0b22dbeb3997bf58daab76aa500e3", "0dd7ed96012a099ec30c77ed635361a1") {
      public override fun createAllTables(connection: SQLiteConnection) {
        connection.execSQL("CREATE TABLE IF NOT EXISTS `LocalEntity` (`kind` TEXT NOT NULL, `id` TEXT NOT NULL, `payload` TEXT NOT NULL, `revision` INTEGER NOT NULL, `generation` INTEGER NOT NULL, `deleted` INTEGER NOT NULL, PRIMARY KEY(`kind`, `id`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `Outbox` (`operationId` TEXT NOT NULL, `kind` TEXT NOT NULL, `entityId` TEXT NOT NULL, `baseRevision` INTEGER NOT NULL, `generation` INTEGER NOT NULL, `operation` TEXT NOT NULL, `payload` TEXT NOT NULL, PRIMARY KEY(`operationId`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `LocalValue` (`key` TEXT NOT NULL, `value` TEXT NOT NULL, PRIMARY KEY(`key`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'fea0b22dbeb3997bf58daab76aa500e3')")
      }

      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `LocalEntity`")
        connection.execSQL("DROP TABLE IF EXISTS `Outbox`")
        connection.execSQL("DROP TABLE IF EXISTS `LocalValue`")
      }

      public override fun onCreate(connection: SQLiteConnection) {
      }

      public override fun onOpen(connection: SQLiteConnection) {
        internalInitInvalidationTracker(connection)
      }

      public override fun onPreMigrate(connection: SQLiteConnection) {
        dropFtsSyncTriggers(connection)
      }

      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      public override fun onValidateSchema(connection: SQLiteConnection):
          RoomOpenDelegate.ValidationResult {
        val _columnsLocalEntity: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsLocalEntity.put("kind", TableInfo.Column("kind", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsLocalEntity.put("id", TableInfo.Column("id", "TEXT", true, 2, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsLocalEntity.put("payload", TableInfo.Column("payload", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsLocalEntity.put("revision", TableInfo.Column("revision", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsLocalEntity.put("generation", TableInfo.Column("generation", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLocalEntity.put("deleted", TableInfo.Column("deleted", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysLocalEntity: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesLocalEntity: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoLocalEntity: TableInfo = TableInfo("LocalEntity", _columnsLocalEntity,
            _foreignKeysLocalEntity, _indicesLocalEntity)
        val _existingLocalEntity: TableInfo = read(connection, "LocalEntity")
        if (!_infoLocalEntity.equals(_existingLocalEntity)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |LocalEntity(com.drabevan.notes.core.LocalEntity).
              | Expected:
              |""".trimMargin() + _infoLocalEntity + """
              |
              | Found:
              |""".trimMargin() + _existingLocalEntity)
        }
        val _columnsOutbox: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsOutbox.put("operationId", TableInfo.Column("operationId", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsOutbox.put("kind", TableInfo.Column("kind", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsOutbox.put("entityId", TableInfo.Column("entityId", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsOutbox.put("baseRevision", TableInfo.Column("baseRevision", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOutbox.put("generation", TableInfo.Column("generation", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsOutbox.put("operation", TableInfo.Column("operation", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsOutbox.put("payload", TableInfo.Column("payload", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysOutbox: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesOutbox: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoOutbox: TableInfo = TableInfo("Outbox", _columnsOutbox, _foreignKeysOutbox,
            _indicesOutbox)
        val _existingOutbox: TableInfo = read(connection, "Outbox")
        if (!_infoOutbox.equals(_existingOutbox)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |Outbox(com.drabevan.notes.core.Outbox).
              | Expected:
              |""".trimMargin() + _infoOutbox + """
              |
              | Found:
              |""".trimMargin() + _existingOutbox)
        }
        val _columnsLocalValue: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsLocalValue.put("key", TableInfo.Column("key", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsLocalValue.put("value", TableInfo.Column("value", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysLocalValue: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesLocalValue: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoLocalValue: TableInfo = TableInfo("LocalValue", _columnsLocalValue,
            _foreignKeysLocalValue, _indicesLocalValue)
        val _existingLocalValue: TableInfo = read(connection, "LocalValue")
        if (!_infoLocalValue.equals(_existingLocalValue)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |LocalValue(com.drabevan.notes.core.LocalValue).
              | Expected:
              |""".trimMargin() + _infoLocalValue + """
              |
              | Found:
              |""".trimMargin() + _existingLocalValue)
        }
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, MutableSet<String>> = mutableMapOf()
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "LocalEntity", "Outbox",
        "LocalValue")
  }

  public override fun clearAllTables() {
    super.performClear(false, "LocalEntity", "Outbox", "LocalValue")
  }

  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    _typeConvertersMap.put(LocalDao::class, LocalDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  public override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>,
      AutoMigrationSpec>): List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  public override fun dao(): LocalDao = _localDao.value
}
