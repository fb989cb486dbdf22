/*
 * Emits (String, Int) pairs as move targets: item counts per custom category for the profile and
 * sources, mapped through mapMoveTargets with the current customizations.
 */
package tv.own.owntv.features.series

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf
import tv.own.owntv.core.customize.SectionCustomizations
import tv.own.owntv.core.model.MediaType

internal suspend fun SeriesViewModel.emitMoveTargets(
    collector: FlowCollector<Any?>,
    pair: Pair<SeriesViewModel.Ctx, SectionCustomizations>,
) {
    val ctx = pair.first
    val customizations = pair.second
    val flow =
        if (ctx.profileId < 0L || customizations.customCategories.isEmpty()) {
            flowOf(emptyList<Pair<String, Int>>())
        } else {
            // The counts query re-emits as the stored data changes, so the targets stay current.
            customCategoryDao
                .observeCountsByContexts(
                    ctx.profileId,
                    MediaType.SERIES,
                    customizations.customCategories.map { it.id },
                    // -1 stands in for "no sources" so the query still gets a non-empty list
                    ctx.sourceIds.ifEmpty { listOf(-1L) },
                ).mapMoveTargets(customizations)
        }
    collector.emitAll(flow)
}
