package tv.own.owntv.core.sync

/** A synced row as stored before this sync: its id and the content hash it was written with. */
data class StoredRow(val id: Long, val contentHash: Int)
