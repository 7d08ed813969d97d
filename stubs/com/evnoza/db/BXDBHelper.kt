/* Stand-in for the ByteBench SDK's database: one table of task results. */
package com.evnoza.db

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/**
 * onUpgrade does nothing, and handler stays null until setHander.
 */
class BXDBHelper(context: Context?) : SQLiteOpenHelper(context, "bytebench.db", null, 1) {
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE task_result (task_id INTEGER PRIMARY KEY, score REAL)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit

    companion object {
        @Volatile
        var handler: BXDBHelper? = null
            private set

        @JvmStatic
        fun setHander(helper: BXDBHelper?) {
            handler = helper
        }
    }
}
