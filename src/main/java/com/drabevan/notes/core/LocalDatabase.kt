/*
 * Declares the Room database for LocalEntity, Outbox and LocalValue at schema version 2. open()
 * builds one database file per account string.
 */
package com.drabevan.notes.core

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

@Database(
  entities = [LocalEntity::class, Outbox::class, LocalValue::class],
  version = 2,
)
public abstract class LocalDatabase : RoomDatabase() {
  public abstract fun dao(): LocalDao

  public companion object {
    /**
     * The account string goes into the file name, so each account gets its own file and its own
     * rows.
     */
    public fun open(context: Context, account: String): LocalDatabase = Room.databaseBuilder(context, LocalDatabase::class.java,
        "lumi-$account.db").build()
  }
}
