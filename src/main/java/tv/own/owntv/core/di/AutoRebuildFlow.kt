/*
 * Maps a SportsConfig flow to its autoRebuild values: each collect starts a fresh collection of
 * upstream wrapped in AutoRebuildCollector, passing repeated values on without deduplication.
 */
package tv.own.owntv.core.di

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import tv.own.owntv.core.sports.AutoRebuild
import tv.own.owntv.core.sports.SportsConfig

class AutoRebuildFlow(val upstream: Flow<SportsConfig>) : Flow<AutoRebuild> {
    override suspend fun collect(collector: FlowCollector<AutoRebuild>) {
        upstream.collect(AutoRebuildCollector(collector))
    }
}
