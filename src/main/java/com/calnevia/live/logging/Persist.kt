package com.calnevia.live.logging

import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.calnevia.live.core.CoreInternal

/**
 * The journal store: encrypted entries wait here, oldest first, until they are uploaded.
 */
internal object Persist {
    /**
     * Entries handed out per upload batch.
     */
    private const val BATCH_SIZE = 50

    /**
     * Up to BATCH_SIZE entries; lastRowId is the row to consume up to, and hasMore tells whether
     * newer rows wait behind them.
     */
    class JournalBatch(val entries: List<String>, val lastRowId: Long, val hasMore: Boolean)

    /**
     * Opened on first use, so CoreInternal.context must be set before any journal entry is stored.
     */
    private val database: SQLiteDatabase by lazy {
        object : SQLiteOpenHelper(CoreInternal.context, "pure_live_journal.db", null, 1) {
            override fun onCreate(db: SQLiteDatabase) {
                db.execSQL("CREATE TABLE journal (id INTEGER PRIMARY KEY AUTOINCREMENT, timestamp INTEGER NOT NULL, entry TEXT NOT NULL)")
            }

            /**
             * Only schema version 1 exists, so there is nothing to migrate.
             */
            override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit
        }.writableDatabase
    }

    fun putJournalEntry(timestamp: Long, entry: String) {
        database.execSQL("INSERT INTO journal (timestamp, entry) VALUES (?, ?)", arrayOf<Any>(timestamp, entry))
    }

    /**
     * The oldest waiting entries, or null when none wait.
     */
    fun takeJournalEntries(): JournalBatch? =
        database.rawQuery("SELECT id, entry FROM journal ORDER BY id LIMIT ?", arrayOf("${BATCH_SIZE + 1}")).use { cursor ->
            val rows = generateSequence { if (cursor.moveToNext()) cursor.getLong(0) to cursor.getString(1) else null }.toList()
            // One row more than a batch is read to learn whether more wait: 51 rows give 50
            // entries with hasMore true, and no rows give null.
            val batch = rows.take(BATCH_SIZE).ifEmpty { return null }
            JournalBatch(batch.map { it.second }, batch.last().first, rows.size > BATCH_SIZE)
        }

    fun consumeJournalEntries(lastRowId: Long) {
        // AUTOINCREMENT never reuses ids, so entries added after the batch was taken have higher
        // ids and survive this delete.
        database.execSQL("DELETE FROM journal WHERE id <= ?", arrayOf<Any>(lastRowId))
    }
}
