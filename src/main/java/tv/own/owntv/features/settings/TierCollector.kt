/*
 * Casts each untyped upstream value to MetadataConfig and forwards only its tier downstream.
 */
package tv.own.owntv.features.settings

import kotlinx.coroutines.flow.FlowCollector
import tv.own.owntv.core.metadata.MetadataConfig

class TierCollector(private val downstream: FlowCollector<MetadataConfig.Tier>) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        // A null or other type throws here.
        downstream.emit((value as MetadataConfig).tier)
    }
}
