package tv.own.owntv.core.sync

import tv.own.owntv.core.database.entity.SourceEntity

/** Loads the stored hashes of this phase's rows for the source. */
internal suspend fun XtreamSyncer.XtreamPhase.hashDeferred(s: SourceEntity) =
  adapter.loadHashes(s.id)
