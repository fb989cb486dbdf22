/*
 * Exposes followed-league sets from a SportsConfig flow; each collect re-collects upstream through
 * FollowedLeaguesCollector, keeping order and repeats.
 */
package tv.own.owntv.core.di

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import tv.own.owntv.core.sports.SportsConfig

class FollowedLeaguesFlow(val upstream: Flow<SportsConfig>) : Flow<Set<String>> {
    override suspend fun collect(collector: FlowCollector<Set<String>>) {
        upstream.collect(FollowedLeaguesCollector(collector))
    }
}
