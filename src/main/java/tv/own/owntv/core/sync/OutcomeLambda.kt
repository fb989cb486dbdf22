/*
 * Wraps the streams' per-category fetch as a suspend function value, so it can be passed where a
 * function type is expected.
 */
package tv.own.owntv.core.sync

import tv.own.owntv.core.parser.XtCategory

/** Delegates a category's fetch to the streams' per-category function. */
internal class OutcomeLambda(
    private val streams: XtreamSyncer.XtreamStreams,
) : suspend (XtCategory, suspend (List<XtStream>) -> UpsertResult) -> CategoryFetchOutcome {
    /**
     * Passes the callback on unchanged; InsertFreshLambda and UpsertStableLambda both fit its
     * type.
     */
    override suspend fun invoke(
        category: XtCategory,
        fetchAndUpsert: suspend (List<XtStream>) -> UpsertResult,
    ): CategoryFetchOutcome = streams.byCategory(category, fetchAndUpsert)
}
