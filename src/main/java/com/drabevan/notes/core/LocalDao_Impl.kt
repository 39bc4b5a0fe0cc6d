/*
 * Stores app data in three SQLite tables through Room: LocalEntity rows keyed by kind and id, a
 * queue of Outbox operations, and string key/value pairs in LocalValue. Writes run through
 * performBlocking as read-write calls inside a transaction. Reads run as read-only calls without
 * one. Each read prepares one statement, maps columns by name and closes the statement in finally.
 * The outbox is used in insertion order: queue appends an operation, pending reads the oldest
 * batch, acknowledge removes one by operationId, and rebase or discard change or drop the
 * operations for one entity. LocalValue is split by key prefix: drafts() and snoozes() select by
 * prefix, and preferences() takes every key not starting with draft:.
 */
package com.drabevan.notes.core

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.EntityUpsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performBlocking
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION"])
public class LocalDao_Impl(
  __db: RoomDatabase,
) : LocalDao {
  /**
   * Shared by every method; each call borrows a connection from it through performBlocking.
   */
  private val __db: RoomDatabase

  /**
   * Uses INSERT OR ABORT, so a row that breaks a table constraint makes the insert throw and
   * leaves the existing row unchanged.
   */
  private val __outboxInsertAdapter: EntityInsertAdapter<Outbox>

  /**
   * Upsert first tries the INSERT. On a unique-constraint conflict it runs the UPDATE matched on
   * kind and id instead, so put() overwrites an existing entity in place.
   */
  private val __localEntityUpsertAdapterOfLocalEntity: EntityUpsertAdapter<LocalEntity>

  /**
   * Same insert-then-update pair as above, matched on key, so value(LocalValue) replaces the
   * stored value for an existing key.
   */
  private val __localValueUpsertAdapterOfLocalValue: EntityUpsertAdapter<LocalValue>
  init {
    this.__db = __db
    this.__outboxInsertAdapter = object : EntityInsertAdapter<Outbox>() {
      protected override fun createQuery(): String =
          "INSERT OR ABORT INTO `Outbox` (`operationId`,`kind`,`entityId`,`baseRevision`,`generation`,`operation`,`payload`) VALUES (?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: Outbox) {
        // Bind indices are 1-based and follow the column order in createQuery. Reordering either
        // side shifts values into the wrong columns without any error.
        statement.bindText(1, entity.operationId)
        statement.bindText(2, entity.kind)
        statement.bindText(3, entity.entityId)
        // revision is an Int widened to Long for SQLite; all() and get() read it back with
        // toInt().
        statement.bindLong(4, entity.baseRevision.toLong())
        statement.bindLong(5, entity.generation)
        statement.bindText(6, entity.operation)
        statement.bindText(7, entity.payload)
      }
    }
    this.__localEntityUpsertAdapterOfLocalEntity = EntityUpsertAdapter<LocalEntity>(object : EntityInsertAdapter<LocalEntity>() {
      protected override fun createQuery(): String =
          "INSERT INTO `LocalEntity` (`kind`,`id`,`payload`,`revision`,`generation`,`deleted`) VALUES (?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: LocalEntity) {
        statement.bindText(1, entity.kind)
        statement.bindText(2, entity.id)
        statement.bindText(3, entity.payload)
        statement.bindLong(4, entity.revision.toLong())
        statement.bindLong(5, entity.generation)
        // SQLite has no boolean type, so deleted is stored as 1 or 0, and all() filters on
        // deleted=0.
        val _tmp: Int = if (entity.deleted) 1 else 0
        statement.bindLong(6, _tmp.toLong())
      }
    }, object : EntityDeleteOrUpdateAdapter<LocalEntity>() {
      protected override fun createQuery(): String =
          "UPDATE `LocalEntity` SET `kind` = ?,`id` = ?,`payload` = ?,`revision` = ?,`generation` = ?,`deleted` = ? WHERE `kind` = ? AND `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: LocalEntity) {
        statement.bindText(1, entity.kind)
        statement.bindText(2, entity.id)
        statement.bindText(3, entity.payload)
        statement.bindLong(4, entity.revision.toLong())
        statement.bindLong(5, entity.generation)
        val _tmp: Int = if (entity.deleted) 1 else 0
        statement.bindLong(6, _tmp.toLong())
        // Parameters 7 and 8 fill the WHERE clause with the entity's own kind and id. The update
        // therefore only rewrites the row that already has that pair, and setting kind and id to
        // the same values changes nothing.
        statement.bindText(7, entity.kind)
        statement.bindText(8, entity.id)
      }
    })
    this.__localValueUpsertAdapterOfLocalValue = EntityUpsertAdapter<LocalValue>(object : EntityInsertAdapter<LocalValue>() {
      protected override fun createQuery(): String = "INSERT INTO `LocalValue` (`key`,`value`) VALUES (?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: LocalValue) {
        statement.bindText(1, entity.key)
        statement.bindText(2, entity.value)
      }
    }, object : EntityDeleteOrUpdateAdapter<LocalValue>() {
      protected override fun createQuery(): String = "UPDATE `LocalValue` SET `key` = ?,`value` = ? WHERE `key` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: LocalValue) {
        statement.bindText(1, entity.key)
        statement.bindText(2, entity.value)
        // The third binding fills the WHERE clause, so the row whose key equals the entity's key
        // receives the new value.
        statement.bindText(3, entity.key)
      }
    })
  }

  /**
   * Runs in a write transaction. The new row gets a higher rowid than earlier ones, and pending()
   * orders by rowid.
   */
  public override fun queue(outbox: Outbox): Unit = performBlocking(__db, false, true) { _connection ->
    __outboxInsertAdapter.insert(_connection, outbox)
  }

  /**
   * Deleted rows are stored too: an entity with deleted=true stays as a tombstone that all() hides
   * but get() still returns.
   */
  public override fun put(entity: LocalEntity): Unit = performBlocking(__db, false, true) { _connection ->
    __localEntityUpsertAdapterOfLocalEntity.upsert(_connection, entity)
  }

  /**
   * Shares its name with the read overload value(key); the argument type decides between storing a
   * pair and looking one up.
   */
  public override fun value(value: LocalValue): Unit = performBlocking(__db, false, true) { _connection ->
    __localValueUpsertAdapterOfLocalValue.upsert(_connection, value)
  }

  /**
   * Returns only rows with deleted equal to 0; an empty table gives an empty list.
   */
  public override fun all(): List<LocalEntity> {
    val _sql: String = "SELECT * FROM LocalEntity WHERE deleted=0"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Column positions are looked up by name once before the loop, so SELECT * still works if
        // the column order changes; a missing column throws.
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfPayload: Int = getColumnIndexOrThrow(_stmt, "payload")
        val _columnIndexOfRevision: Int = getColumnIndexOrThrow(_stmt, "revision")
        val _columnIndexOfGeneration: Int = getColumnIndexOrThrow(_stmt, "generation")
        val _columnIndexOfDeleted: Int = getColumnIndexOrThrow(_stmt, "deleted")
        val _result: MutableList<LocalEntity> = mutableListOf()
        // step() returns false after the last row, which ends the loop.
        while (_stmt.step()) {
          val _item: LocalEntity
          val _tmpKind: String
          _tmpKind = _stmt.getText(_columnIndexOfKind)
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpPayload: String
          _tmpPayload = _stmt.getText(_columnIndexOfPayload)
          val _tmpRevision: Int
          _tmpRevision = _stmt.getLong(_columnIndexOfRevision).toInt()
          val _tmpGeneration: Long
          _tmpGeneration = _stmt.getLong(_columnIndexOfGeneration)
          val _tmpDeleted: Boolean
          val _tmp: Int
          // Any non-zero value counts as deleted, which matches the 1/0 written by both adapters.
          _tmp = _stmt.getLong(_columnIndexOfDeleted).toInt()
          _tmpDeleted = _tmp != 0
          _item = LocalEntity(_tmpKind,_tmpId,_tmpPayload,_tmpRevision,_tmpGeneration,_tmpDeleted)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Unlike all(), this does not filter on deleted, so a tombstoned entity comes back with
   * deleted=true. Returns null when no row matches.
   */
  public override fun get(kind: String, id: String): LocalEntity? {
    val _sql: String = "SELECT * FROM LocalEntity WHERE kind=? AND id=?"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, kind)
        _argIndex = 2
        _stmt.bindText(_argIndex, id)
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfPayload: Int = getColumnIndexOrThrow(_stmt, "payload")
        val _columnIndexOfRevision: Int = getColumnIndexOrThrow(_stmt, "revision")
        val _columnIndexOfGeneration: Int = getColumnIndexOrThrow(_stmt, "generation")
        val _columnIndexOfDeleted: Int = getColumnIndexOrThrow(_stmt, "deleted")
        val _result: LocalEntity?
        if (_stmt.step()) {
          val _tmpKind: String
          _tmpKind = _stmt.getText(_columnIndexOfKind)
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpPayload: String
          _tmpPayload = _stmt.getText(_columnIndexOfPayload)
          val _tmpRevision: Int
          _tmpRevision = _stmt.getLong(_columnIndexOfRevision).toInt()
          val _tmpGeneration: Long
          _tmpGeneration = _stmt.getLong(_columnIndexOfGeneration)
          val _tmpDeleted: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfDeleted).toInt()
          _tmpDeleted = _tmp != 0
          _result = LocalEntity(_tmpKind,_tmpId,_tmpPayload,_tmpRevision,_tmpGeneration,_tmpDeleted)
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
   * Reads queued operations in rowid order, capped at 100. With 250 rows queued, the last 50
   * appear only after earlier rows are removed by acknowledge() and pending() is called again.
   */
  public override fun pending(): List<Outbox> {
    val _sql: String = "SELECT * FROM Outbox ORDER BY rowid LIMIT 100"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfOperationId: Int = getColumnIndexOrThrow(_stmt, "operationId")
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _columnIndexOfEntityId: Int = getColumnIndexOrThrow(_stmt, "entityId")
        val _columnIndexOfBaseRevision: Int = getColumnIndexOrThrow(_stmt, "baseRevision")
        val _columnIndexOfGeneration: Int = getColumnIndexOrThrow(_stmt, "generation")
        val _columnIndexOfOperation: Int = getColumnIndexOrThrow(_stmt, "operation")
        val _columnIndexOfPayload: Int = getColumnIndexOrThrow(_stmt, "payload")
        val _result: MutableList<Outbox> = mutableListOf()
        while (_stmt.step()) {
          val _item: Outbox
          val _tmpOperationId: String
          _tmpOperationId = _stmt.getText(_columnIndexOfOperationId)
          val _tmpKind: String
          _tmpKind = _stmt.getText(_columnIndexOfKind)
          val _tmpEntityId: String
          _tmpEntityId = _stmt.getText(_columnIndexOfEntityId)
          val _tmpBaseRevision: Int
          _tmpBaseRevision = _stmt.getLong(_columnIndexOfBaseRevision).toInt()
          val _tmpGeneration: Long
          _tmpGeneration = _stmt.getLong(_columnIndexOfGeneration)
          val _tmpOperation: String
          _tmpOperation = _stmt.getText(_columnIndexOfOperation)
          val _tmpPayload: String
          _tmpPayload = _stmt.getText(_columnIndexOfPayload)
          _item =
              Outbox(_tmpOperationId,_tmpKind,_tmpEntityId,_tmpBaseRevision,_tmpGeneration,_tmpOperation,_tmpPayload)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * COUNT(*) always yields one row, so the 0 branch only covers a statement that returns nothing.
   * A count above Int.MAX_VALUE would wrap in toInt().
   */
  public override fun count(): Int {
    val _sql: String = "SELECT COUNT(*) FROM Outbox"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Int
        if (_stmt.step()) {
          val _tmp: Int
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Counts queued operations for one entity; 0 means nothing for that kind and id is waiting.
   */
  public override fun pendingFor(kind: String, id: String): Int {
    val _sql: String = "SELECT COUNT(*) FROM Outbox WHERE kind=? AND entityId=?"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, kind)
        _argIndex = 2
        _stmt.bindText(_argIndex, id)
        val _result: Int
        if (_stmt.step()) {
          val _tmp: Int
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Looks up one pair by exact key; returns null when the key is absent.
   */
  public override fun value(key: String): LocalValue? {
    val _sql: String = "SELECT * FROM LocalValue WHERE `key`=?"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, key)
        val _columnIndexOfKey: Int = getColumnIndexOrThrow(_stmt, "key")
        val _columnIndexOfValue: Int = getColumnIndexOrThrow(_stmt, "value")
        val _result: LocalValue?
        if (_stmt.step()) {
          val _tmpKey: String
          _tmpKey = _stmt.getText(_columnIndexOfKey)
          val _tmpValue: String
          _tmpValue = _stmt.getText(_columnIndexOfValue)
          _result = LocalValue(_tmpKey,_tmpValue)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun drafts(): List<LocalValue> {
    // In SQLite LIKE, % matches any suffix and ASCII letters match case-insensitively by default,
    // so a key such as Draft:x is included too.
    val _sql: String = "SELECT * FROM LocalValue WHERE `key` LIKE 'draft:%'"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfKey: Int = getColumnIndexOrThrow(_stmt, "key")
        val _columnIndexOfValue: Int = getColumnIndexOrThrow(_stmt, "value")
        val _result: MutableList<LocalValue> = mutableListOf()
        while (_stmt.step()) {
          val _item: LocalValue
          val _tmpKey: String
          _tmpKey = _stmt.getText(_columnIndexOfKey)
          val _tmpValue: String
          _tmpValue = _stmt.getText(_columnIndexOfValue)
          _item = LocalValue(_tmpKey,_tmpValue)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun preferences(): List<LocalValue> {
    // The complement of drafts(): every key that does not match draft:%, which includes snooze:
    // keys.
    val _sql: String = "SELECT * FROM LocalValue WHERE `key` NOT LIKE 'draft:%'"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfKey: Int = getColumnIndexOrThrow(_stmt, "key")
        val _columnIndexOfValue: Int = getColumnIndexOrThrow(_stmt, "value")
        val _result: MutableList<LocalValue> = mutableListOf()
        while (_stmt.step()) {
          val _item: LocalValue
          val _tmpKey: String
          _tmpKey = _stmt.getText(_columnIndexOfKey)
          val _tmpValue: String
          _tmpValue = _stmt.getText(_columnIndexOfValue)
          _item = LocalValue(_tmpKey,_tmpValue)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun snoozes(): List<LocalValue> {
    // Rows whose value is the empty string are left out here, although they stay in the table
    // until removeValue() deletes them.
    val _sql: String = "SELECT * FROM LocalValue WHERE `key` LIKE 'snooze:%' AND value != ''"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfKey: Int = getColumnIndexOrThrow(_stmt, "key")
        val _columnIndexOfValue: Int = getColumnIndexOrThrow(_stmt, "value")
        val _result: MutableList<LocalValue> = mutableListOf()
        while (_stmt.step()) {
          val _item: LocalValue
          val _tmpKey: String
          _tmpKey = _stmt.getText(_columnIndexOfKey)
          val _tmpValue: String
          _tmpValue = _stmt.getText(_columnIndexOfValue)
          _item = LocalValue(_tmpKey,_tmpValue)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Removes one queued operation by operationId. An unknown id deletes nothing and raises no
   * error.
   */
  public override fun acknowledge(id: String): Unit = performBlocking(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM Outbox WHERE operationId=?"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, id)
      // step() executes the DELETE; the use block closes the statement afterwards even if step
      // throws.
      _stmt.step()
    }
  }

  /**
   * Drops every queued operation for one entity, whatever its generation.
   */
  public override fun discard(kind: String, id: String): Unit = performBlocking(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM Outbox WHERE kind=? AND entityId=?"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, kind)
      _argIndex = 2
      _stmt.bindText(_argIndex, id)
      _stmt.step()
    }
  }

  /**
   * Changes baseRevision only on rows whose generation is strictly greater than the one given.
   * Example with generation 5 and revision 12: queued rows of generation 4, 5, 6 and 7 leave 4 and
   * 5 unchanged, and 6 and 7 get baseRevision 12.
   */
  public override fun rebase(
    kind: String,
    id: String,
    generation: Long,
    revision: Int,
  ): Unit = performBlocking(__db, false, true) { _connection ->
    val _sql: String = "UPDATE Outbox SET baseRevision=? WHERE kind=? AND entityId=? AND generation>?"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      // Parameter 1 is the SET value and comes before the WHERE parameters, so the binding order
      // differs from the method's argument order.
      _stmt.bindLong(_argIndex, revision.toLong())
      _argIndex = 2
      _stmt.bindText(_argIndex, kind)
      _argIndex = 3
      _stmt.bindText(_argIndex, id)
      _argIndex = 4
      _stmt.bindLong(_argIndex, generation)
      _stmt.step()
    }
  }

  public override fun removeValue(key: String): Unit = performBlocking(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM LocalValue WHERE `key`=?"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, key)
      _stmt.step()
    }
  }

  /**
   * Deletes every entity of kind 'note', tombstoned or not, in one statement. The Outbox is left
   * as it is unless purgeTestNoteQueue() runs too.
   */
  public override fun purgeTestNotes(): Unit = performBlocking(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM LocalEntity WHERE kind='note'"
    _connection.prepare(_sql).use { _stmt ->
      _stmt.step()
    }
  }

  /**
   * Clears every queued operation of kind 'note'. Together with purgeTestNotes() this leaves
   * neither entities nor pending operations of that kind.
   */
  public override fun purgeTestNoteQueue(): Unit = performBlocking(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM Outbox WHERE kind='note'"
    _connection.prepare(_sql).use { _stmt ->
      _stmt.step()
    }
  }

  public companion object {
    /**
     * Returns an empty list because every column maps directly to String, Int, Long or Boolean.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
