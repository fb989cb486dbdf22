/*
 * Presents an untyped upstream flow as a flow of MetadataConfig tiers. Each collect call collects
 * upstream once through a new TierCollector.
 */
package tv.own.owntv.features.settings

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import tv.own.owntv.core.metadata.MetadataConfig

class TierFlow(private val upstream: Flow<Any?>) : Flow<MetadataConfig.Tier> {
    override suspend fun collect(collector: FlowCollector<MetadataConfig.Tier>) = upstream.collect(TierCollector(collector))
}
