package com.drabevan.notes

import android.database.sqlite.SQLiteDatabase
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @Before fun reset() = TestUi.reset()

    @Test
    fun launcherShowsWelcomeOnFreshInstallThenHome() {
        val first = TestUi.launch()
        TestUi.waitUntil("welcome") { TestUi.has("暂不登录，先在本机使用") }
        // The database file carries the schema version it was built for, so a later start opens it as it is.
        val file = TestUi.store().context.getDatabasePath("lumi-guest.db").path
        assertEquals(2, SQLiteDatabase.openDatabase(file, null, SQLiteDatabase.OPEN_READONLY).use { it.version })
        first.pause().stop().destroy()
        TestUi.store().value("account-introduction", "shown")
        TestUi.launch()
        TestUi.waitUntil("home") { TestUi.has("笔记") && TestUi.has("待办") && !TestUi.has("暂不登录，先在本机使用") }
    }
}
