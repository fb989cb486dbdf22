package tv.own.owntv.core.sync

/**
 * Single-statement wrapper around `support.insertFresh(...)` used by the backfill
 * drain; returns the number of inserted rows.
 */
internal suspend fun StalkerSyncer.drainInsert(newRows: List<*>, adapter: ContentAdapter): Int =
    support.insertFresh(newRows, adapter).inserted
