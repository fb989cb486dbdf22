package tv.own.owntv.core.sync

/** Bulk stream path. */
internal suspend fun XtreamSyncer.XtreamStreams.bulkStream(add: suspend (it: Any) -> Unit) = bulk(add)
