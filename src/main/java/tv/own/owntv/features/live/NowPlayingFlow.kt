/*
 * Presents an untyped upstream as a flow of EPG entries keyed by Long, handing each value to
 * NowPlayingCollector.
 */
package tv.own.owntv.features.live

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import tv.own.owntv.core.parser.XtEpgEntry

class NowPlayingFlow(
    private val source: Flow<Any?>,
) : Flow<Map<Long, XtEpgEntry>> {
    override suspend fun collect(collector: FlowCollector<Map<Long, XtEpgEntry>>) {
        source.collect(NowPlayingCollector(collector))
    }
}
