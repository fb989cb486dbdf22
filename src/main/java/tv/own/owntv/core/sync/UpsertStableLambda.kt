package tv.own.owntv.core.sync

import kotlinx.coroutines.Deferred

/** Upserts the rows against the awaited stored hashes through the phase's adapter. */
internal class UpsertStableLambda(
    private val syncer: XtreamSyncer,
    private val hashDeferred: Deferred<Map<String, StoredRow>>?,
    private val phase: XtreamSyncer.XtreamPhase,
) : suspend (List<XtStream>) -> UpsertResult {
    /**
     * The deferred must be non-null when invoked; a null one throws NullPointerException before
     * upsertStable is called.
     */
    override suspend fun invoke(rows: List<XtStream>): UpsertResult =
        syncer.support.upsertStable(rows, hashDeferred!!, phase.adapter)
}
