/*
 * Switches the channel-guide stream on a flag: when the pair's first value is false, it emits one
 * empty map. Otherwise it forwards the viewModel.onChannels maps, looked up with the board's live
 * matches.
 */
package tv.own.owntv.features.sports

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf
import tv.own.owntv.core.sports.GuideSport
import tv.own.owntv.core.sports.GuideSportItem

class ChannelsTransform(
    private val viewModel: SportsViewModel,
) {
    suspend fun transform(
        collector: FlowCollector<Map<GuideSport, List<GuideSportItem>>>,
        pair: Pair<Boolean, Any?>,
    ) {
        // Only the flag is read; the pair's second value is ignored.
        val on = pair.component1()
        collector.emitAll(when {
            !on -> flowOf(emptyMap())
            else -> viewModel.onChannels.observe(LiveMatchesProvider(viewModel))
        })
    }
}
