/*
 * Adapts a collector of string sets to accept SportsConfig, emitting the result of
 * followedLeagues() for every config it receives.
 */
package tv.own.owntv.core.di

import kotlinx.coroutines.flow.FlowCollector
import tv.own.owntv.core.sports.SportsConfig

class CalendarFollowedLeaguesCollector(
    private val downstream: FlowCollector<Set<String>>,
) : FlowCollector<SportsConfig> {
    override suspend fun emit(value: SportsConfig) {
        downstream.emit(value.followedLeagues())
    }
}
