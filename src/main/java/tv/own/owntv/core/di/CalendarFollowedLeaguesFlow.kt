/*
 * Turns a SportsConfig flow into a flow of followed-league sets; each collect re-collects upstream
 * through CalendarFollowedLeaguesCollector, keeping order and repeats.
 */
package tv.own.owntv.core.di

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import tv.own.owntv.core.sports.SportsConfig

class CalendarFollowedLeaguesFlow(val upstream: Flow<SportsConfig>) : Flow<Set<String>> {
    override suspend fun collect(collector: FlowCollector<Set<String>>) {
        upstream.collect(CalendarFollowedLeaguesCollector(collector))
    }
}
