package tv.own.owntv.core.sync

/** What one batch write did: rows inserted, rows updated, rows left as they were. */
data class UpsertResult(val inserted: Int, val updated: Int, val unchanged: Int)
