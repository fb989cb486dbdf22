package tv.own.owntv.core.sync

/** A phase's categories after their refresh: the row id of each provider category id. */
data class CategoryRefresh(val idsByRemoteId: Map<String, Long>, val seenRemoteIds: Set<String>)
