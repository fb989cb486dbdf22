/*
 * Adapts a downstream collector of AutoRebuild so it accepts SportsConfig, forwarding the
 * autoRebuild value of each config it receives.
 */
package tv.own.owntv.core.di

import kotlinx.coroutines.flow.FlowCollector
import tv.own.owntv.core.sports.AutoRebuild
import tv.own.owntv.core.sports.SportsConfig

class AutoRebuildCollector(
    private val downstream: FlowCollector<AutoRebuild>,
) : FlowCollector<SportsConfig> {
    override suspend fun emit(value: SportsConfig) {
        downstream.emit(value.autoRebuild)
    }
}
