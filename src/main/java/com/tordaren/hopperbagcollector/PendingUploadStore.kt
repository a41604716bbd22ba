/*
 * Keeps incoming IksData readings in a local SQLite queue until they are uploaded. enqueue gives
 * each reading a random UUID and the supplied receive time, stores it, and returns it. oldest
 * reads queued rows back in ascending receive-time order. markAttempt increments a row's attempt
 * counter and remove deletes the row, both matched by that id. A caller therefore takes ids from
 * what enqueue or oldest returned.
 */
package com.tordaren.hopperbagcollector

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import java.util.UUID

/**
 * At version 2, a version 1 file passes through onUpgrade and a new file through onCreate, so both
 * end up with the btn_key, btn_long and sleep_timer columns.
 */
internal class PendingUploadStore(context: Context) : SQLiteOpenHelper(
    context,
    "iks_pending_uploads.db",
    null,
    2,
) {
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            """
            CREATE TABLE pending_uploads (
                id TEXT PRIMARY KEY,
                btn_key INTEGER NOT NULL DEFAULT 0,
                btn_long INTEGER NOT NULL DEFAULT 0,
                sleep_timer INTEGER NOT NULL DEFAULT 0,
                hx711 INTEGER NOT NULL,
                ble_number TEXT NOT NULL,
                phone_id TEXT NOT NULL,
                raw_data TEXT NOT NULL,
                received_at INTEGER NOT NULL,
                attempt_count INTEGER NOT NULL DEFAULT 0
            )
            """.trimIndent(),
        )
        // This index on received_at serves the ascending sort in oldest().
        db.execSQL("CREATE INDEX pending_uploads_received_at ON pending_uploads(received_at)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // Each added column is NOT NULL DEFAULT 0, so rows already present read back as 0 for
        // these fields.
        if (oldVersion < 2) {
            db.execSQL("ALTER TABLE pending_uploads ADD COLUMN btn_key INTEGER NOT NULL DEFAULT 0")
            db.execSQL("ALTER TABLE pending_uploads ADD COLUMN btn_long INTEGER NOT NULL DEFAULT 0")
            db.execSQL("ALTER TABLE pending_uploads ADD COLUMN sleep_timer INTEGER NOT NULL DEFAULT 0")
        }
    }

    /**
     * attempt_count is left out of the insert, so the column default of 0 matches the returned
     * item's attemptCount.
     */
    fun enqueue(data: IksData, receivedAtMillis: Long): PendingUpload {
        val item = PendingUpload(
            id = UUID.randomUUID().toString(),
            btnKey = data.btnKey,
            btnLong = data.btnLong,
            sleepTimer = data.sleepTimer,
            hx711 = data.hx711,
            bleNumber = data.bleNumber,
            phoneId = data.phoneId,
            rawData = data.rawData,
            receivedAtMillis = receivedAtMillis,
            attemptCount = 0,
        )
        val db = writableDatabase
        // Column names are read from the live table on every call, so the insert adapts to extra
        // columns that an older table may still carry.
        val columns = buildSet {
            db.rawQuery("PRAGMA table_info(pending_uploads)", null).use { cursor ->
                val nameIndex = cursor.getColumnIndexOrThrow("name")
                while (cursor.moveToNext()) add(cursor.getString(nameIndex))
            }
        }
        val values = ContentValues().apply {
            put("id", item.id)
            put("btn_key", item.btnKey)
            put("btn_long", item.btnLong)
            put("sleep_timer", item.sleepTimer)
            // Fill the "batt" and "mval" columns only when the existing table has them.
            if ("batt" in columns) put("batt", item.btnKey)
            if ("mval" in columns) put("mval", item.sleepTimer)
            put("hx711", item.hx711)
            put("ble_number", item.bleNumber)
            put("phone_id", item.phoneId)
            put("raw_data", item.rawData)
            put("received_at", item.receivedAtMillis)
        }
        // Throws SQLException instead of returning -1 when the row cannot be inserted, so a
        // returned item is always stored.
        db.insertOrThrow("pending_uploads", null, values)
        return item
    }

    /**
     * limit is clamped to 1..1000, so 0 still yields up to one row and 5000 yields at most 1000.
     * All columns are selected and read by name.
     */
    fun oldest(limit: Int = 100): List<PendingUpload> {
        val items = ArrayList<PendingUpload>()
        readableDatabase.query(
            "pending_uploads",
            null,
            null,
            null,
            null,
            null,
            "received_at ASC",
            limit.coerceIn(1, 1000).toString(),
        ).use { cursor ->
            while (cursor.moveToNext()) {
                items.add(
                    PendingUpload(
                        id = cursor.getString(cursor.getColumnIndexOrThrow("id")),
                        btnKey = cursor.getInt(cursor.getColumnIndexOrThrow("btn_key")),
                        btnLong = cursor.getInt(cursor.getColumnIndexOrThrow("btn_long")),
                        sleepTimer = cursor.getInt(cursor.getColumnIndexOrThrow("sleep_timer")),
                        hx711 = cursor.getLong(cursor.getColumnIndexOrThrow("hx711")),
                        bleNumber = cursor.getString(cursor.getColumnIndexOrThrow("ble_number")),
                        phoneId = cursor.getString(cursor.getColumnIndexOrThrow("phone_id")),
                        rawData = cursor.getString(cursor.getColumnIndexOrThrow("raw_data")),
                        receivedAtMillis = cursor.getLong(cursor.getColumnIndexOrThrow("received_at")),
                        attemptCount = cursor.getInt(cursor.getColumnIndexOrThrow("attempt_count")),
                    ),
                )
            }
        }
        return items
    }

    /**
     * An id that matches no row leaves the table unchanged.
     */
    fun markAttempt(id: String) {
        writableDatabase.execSQL(
            "UPDATE pending_uploads SET attempt_count = attempt_count + 1 WHERE id = ?",
            arrayOf(id),
        )
    }

    /**
     * Removing an unknown or already removed id deletes nothing and does not throw.
     */
    fun remove(id: String) {
        writableDatabase.delete("pending_uploads", "id = ?", arrayOf(id))
    }

    /**
     * Counts every queued row, whatever its attempt count.
     */
    fun count(): Long {
        return readableDatabase.compileStatement("SELECT COUNT(*) FROM pending_uploads")
            .use { it.simpleQueryForLong() }
    }
}
