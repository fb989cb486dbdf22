/*
 * Picks the customizations stream for a Pair of context and category info. When the profile id is
 * non-negative and info is present, it observes that profile's customizations for the media type.
 * Otherwise it emits a single default SectionCustomizations.
 */
package tv.own.owntv.features.customize

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf
import tv.own.owntv.core.customize.SectionCustomizations

internal class CustomizeSectionFlatMap(
    private val viewModel: CustomizeItemsViewModel,
) {
    suspend fun invoke(collector: FlowCollector<Any?>, value: Any?) {
        val (
            ctx,
            info,
        ) = value as Pair<CustomizeItemsViewModel.Ctx, CustomizeItemsViewModel.CatInfo?>
        val flow = if (ctx.profileId >= 0L && info != null) {
            viewModel.customize.observe(
                ctx.profileId,
                info.mediaType,
            )
        } else {
            flowOf(SectionCustomizations())
        }
        collector.emitAll(flow = flow)
    }
}
