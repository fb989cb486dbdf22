/*
 * Forwards the fresh-row insert for a syncer to its `support` helper, passing rows and adapter
 * unchanged.
 */
package tv.own.owntv.core.sync

private suspend fun <E> StalkerSyncer.insertFresh(
    rows: List<E>,
    adapter: ContentAdapter<E>
) =
    support.insertFresh(rows, adapter)
