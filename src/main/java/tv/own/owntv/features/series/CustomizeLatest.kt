/*
 * Relays the profile's series section customizations into the collector, or a single default
 * SectionCustomizations when the profile id is negative.
 */
package tv.own.owntv.features.series

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf
import tv.own.owntv.core.customize.SectionCustomizations
import tv.own.owntv.core.model.MediaType

internal suspend fun SeriesViewModel.emitCustomize(
    collector: FlowCollector<Any?>,
    ctx: SeriesViewModel.Ctx,
) {
    val flow =
        if (ctx.profileId < 0L) {
            flowOf(SectionCustomizations())
        } else {
            customize.observe(ctx.profileId, MediaType.SERIES)
        }
    // emitAll collects the chosen flow and returns only once that flow completes.
    collector.emitAll(flow)
}
