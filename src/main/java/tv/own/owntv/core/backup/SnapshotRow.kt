package tv.own.owntv.core.backup

import tv.own.owntv.core.model.MediaType

/** One user-data row of a snapshot: its kind (fav, his, prog, sort, order, member), profile, type and item. */
data class SnapshotRow(val kind: String, val profileId: Long, val type: MediaType, val itemId: Long)

/** The item ids of one kind, profile and type that one DELETE purges. */
data class SnapshotPurgeBatch(val kind: String, val profileId: Long, val type: MediaType, val itemIds: List<Long>)
