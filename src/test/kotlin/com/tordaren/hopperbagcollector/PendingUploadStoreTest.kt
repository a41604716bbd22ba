/*
 * Checks PendingUploadStore's ordering, attempt counting and removal, and its upgrade of a
 * version-1 database file with the rows kept. Each store is opened with use, so it is closed when
 * its block ends.
 */
package com.tordaren.hopperbagcollector

import android.database.sqlite.SQLiteDatabase
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PendingUploadStoreTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * Fixed fields apart from the HX711 value, which tells the readings apart in the assertions.
     */
    private fun reading(hx711: Long) = IksData(1, 0, 30, hx711, "C4DEE2123456", "2375", "raw")

    @Test
    fun queuesInReceivedOrder() {
        PendingUploadStore(context).use { store ->
            val late = store.enqueue(reading(3), 3_000)
            val early = store.enqueue(reading(1), 1_000)
            store.enqueue(reading(2), 2_000)
            // markAttempt raises the attempt count of one row by one.
            store.markAttempt(early.id)

            val oldest = store.oldest()
            // oldest lists by received time, not by insertion order.
            assertEquals(listOf(1L, 2L, 3L), oldest.map { it.hx711 })
            // The item enqueue returned equals the stored row once the attempt is counted.
            assertEquals(early.copy(attemptCount = 1), oldest.first())
            store.remove(late.id)
            assertEquals(2, store.count())
            // After the 3000 reading is removed, oldest(0) gives only the earliest row.
            assertEquals(listOf(1L), store.oldest(0).map { it.hx711 })
        }
    }

    @Test
    fun upgradesVersionOneTableKeepingRows() {
        // A version-1 table: no button or sleep-timer columns, and batt and mval without defaults.
        SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("iks_pending_uploads.db"), null).use { db ->
            db.execSQL(
                "CREATE TABLE pending_uploads (id TEXT PRIMARY KEY, batt INTEGER NOT NULL, " +
                    "mval INTEGER NOT NULL, hx711 INTEGER NOT NULL, ble_number TEXT NOT NULL, " +
                    "phone_id TEXT NOT NULL, raw_data TEXT NOT NULL, received_at INTEGER NOT NULL, " +
                    "attempt_count INTEGER NOT NULL DEFAULT 0)",
            )
            db.execSQL(
                "INSERT INTO pending_uploads VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)",
                arrayOf<Any>("old", 80, 5, 777, "C4DEE2123456", "2375", "raw", 1_000, 2),
            )
            // Marking the file as version 1 makes opening the store run its upgrade.
            db.version = 1
        }

        PendingUploadStore(context).use { store ->
            store.enqueue(reading(9), 2_000)
            // The old row, received at 1000, sorts before the new one at 2000.
            val (old, new) = store.oldest()
            // The upgrade keeps id, HX711, address, phone id, raw data, time and attempt count 2,
            // drops batt 80 and mval 5, and gives the new button and timer fields zero.
            assertEquals(PendingUpload("old", 0, 0, 0, 777, "C4DEE2123456", "2375", "raw", 1_000, 2), old)
            assertEquals(9L, new.hx711)
        }
    }
}
