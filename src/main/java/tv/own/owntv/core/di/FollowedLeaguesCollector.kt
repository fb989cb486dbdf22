/*
 * Adapts a string-set collector to accept SportsConfig, emitting followedLeagues() from every
 * config it receives, in arrival order.
 */
package tv.own.owntv.core.di

import kotlinx.coroutines.flow.FlowCollector
import tv.own.owntv.core.sports.SportsConfig

class FollowedLeaguesCollector(
    private val downstream: FlowCollector<Set<String>>,
) : FlowCollector<SportsConfig> {
    override suspend fun emit(value: SportsConfig) {
        downstream.emit(value.followedLeagues())
    }
}
