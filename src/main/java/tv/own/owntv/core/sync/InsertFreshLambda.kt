package tv.own.owntv.core.sync

/** Inserts the rows fresh through the phase's adapter. */
internal class InsertFreshLambda(
    private val syncer: XtreamSyncer,
    private val phase: XtreamSyncer.XtreamPhase,
) : suspend (List<XtStream>) -> UpsertResult {
    /**
     * Unlike UpsertStableLambda, no stored hashes are consulted; only rows and adapter are passed.
     */
    override suspend fun invoke(rows: List<XtStream>): UpsertResult =
        syncer.support.insertFresh(rows, phase.adapter)
}
