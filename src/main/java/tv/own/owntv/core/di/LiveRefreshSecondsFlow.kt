/*
 * Maps a SportsConfig flow to liveRefreshSeconds values; each collect call collects upstream anew
 * through LiveRefreshSecondsCollector, keeping order and repeats.
 */
package tv.own.owntv.core.di

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import tv.own.owntv.core.sports.SportsConfig

class LiveRefreshSecondsFlow(val upstream: Flow<SportsConfig>) : Flow<Int> {
    override suspend fun collect(collector: FlowCollector<Int>) {
        upstream.collect(LiveRefreshSecondsCollector(collector))
    }
}
