/*
 * Streams channel counts for each custom live category into the collector. When there is no
 * profile or no custom category, it streams a single empty list instead.
 */
package tv.own.owntv.features.live

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf
import tv.own.owntv.core.customize.SectionCustomizations
import tv.own.owntv.core.model.MediaType

internal suspend fun LiveViewModel.emitCustomCategoryCounts(
    collector: FlowCollector<Any?>,
    pair: Pair<LiveViewModel.Ctx, SectionCustomizations>,
) {
    val (ctx, customizations) = pair
    // A negative profileId marks the absence of a profile, and in that case no database query is
    // made.
    val flow = if (ctx.profileId < 0 || customizations.customCategories.isEmpty()) {
        flowOf((emptyList<Nothing>()))
    } else {
        // The raw counts are keyed by custom category id and are passed through moveTargets before
        // they are emitted.
        customizations.moveTargets(
            customCategoryDao.observeCountsByContexts(
                ctx.profileId,
                MediaType.LIVE,
                customizations.customCategories.map { it.id },
                ctx.sourceIds.ifEmpty { listOf(-1L) },
            ),
        )
    }
    collector.emitAll(flow)
}
