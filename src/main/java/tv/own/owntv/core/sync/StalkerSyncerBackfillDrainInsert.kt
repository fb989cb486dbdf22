package tv.own.owntv.core.sync

/**
 * Single-statement wrapper around `support.insertFresh(...)` used by the backfill
 * drain; returns the number of inserted rows.
 */
internal suspend fun StalkerSyncer.drainInsert(newRows: List<Any>, adapter: ContentAdapter<Any>): Int =
    support.insertFresh(newRows, adapter).inserted
