/*
 * Forwards the stored live-section customizations for the current profile into the collector.
 */
package tv.own.owntv.features.live

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf
import tv.own.owntv.core.customize.SectionCustomizations
import tv.own.owntv.core.model.MediaType

internal suspend fun LiveViewModel.emitCustomization(collector: FlowCollector<Any?>, ctx: LiveViewModel.Ctx) {
    // When profileId is negative, one default SectionCustomizations is emitted and nothing is
    // observed.
    val flow = if (ctx.profileId < 0) flowOf(SectionCustomizations()) else {
        customize.observe(ctx.profileId, MediaType.LIVE)
    }
    collector.emitAll(flow)
}
