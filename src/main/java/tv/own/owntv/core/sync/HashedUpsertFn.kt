package tv.own.owntv.core.sync

import kotlinx.coroutines.Deferred

/** Incremental syncs upsert through the stable-hash path, once the hash load is available. */
internal class HashedUpsertFn(
    private val syncer: StalkerSyncer,
    private val hashDeferred: Deferred<Map<String, StoredRow>>?,
    private val adapter: ContentAdapter<Any>,
) {
    /**
     * hashDeferred must be non-null here; the !! throws otherwise, so only incremental syncs
     * construct this.
     */
    suspend operator fun invoke(rows: List<Any?>) =
        syncer.support.upsertStable(rows.filterNotNull(), hashDeferred!!, adapter)
}
