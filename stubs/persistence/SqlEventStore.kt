// Stand-in for the transport library's SQLite event store: the schema and helpers its callers use.
package persistence

import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import metrics.DropReason

class SqlEventStore(val context: Context, val clock: Clock, val config: Config) :
    SQLiteOpenHelper(context, "event_store.db", null, 1) {

    fun interface Clock {
        fun time(): Long
    }

    class Config(val cleanUpAgeMs: Long)

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE transport_contexts (_id INTEGER PRIMARY KEY, backend_name TEXT NOT NULL, priority INTEGER NOT NULL)")
        db.execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY, context_id INTEGER NOT NULL, transport_name TEXT NOT NULL, timestamp_ms INTEGER NOT NULL)")
        db.execSQL("CREATE TABLE log_event_dropped (log_source TEXT NOT NULL, reason INTEGER NOT NULL, events_dropped_count INTEGER NOT NULL, PRIMARY KEY (log_source, reason))")
        db.execSQL("CREATE TABLE global_log_event_state (last_metrics_upload_ms INTEGER NOT NULL)")
        // The metrics window starts when the store is made.
        db.execSQL("INSERT INTO global_log_event_state VALUES (?)", arrayOf(clock.time()))
    }

    /**
     * Upgrades do nothing here, while the library's store migrates its schema between versions.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

    fun getDatabase(): SQLiteDatabase = writableDatabase

    /** Adds count to the dropped events of that source for that reason. */
    fun recordDropped(count: Int, reason: DropReason, logSource: String) {
        getDatabase().execSQL(
            "INSERT INTO log_event_dropped VALUES (?, ?, ?) ON CONFLICT (log_source, reason) " +
                "DO UPDATE SET events_dropped_count = events_dropped_count + excluded.events_dropped_count",
            arrayOf<Any>(logSource, reason.number, count)
        )
    }

    fun <T> inTransaction(fn: (SQLiteDatabase) -> T): T {
        val db = getDatabase()
        db.beginTransaction()
        try {
            val value = fn(db)
            db.setTransactionSuccessful()
            return value
        } finally {
            db.endTransaction()
        }
    }

    companion object {
        @JvmStatic
        fun <T> withCursor(cursor: Cursor, fn: (Cursor) -> T): T = cursor.use(fn)
    }
}
