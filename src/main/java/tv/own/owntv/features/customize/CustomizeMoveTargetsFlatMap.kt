/*
 * For each Triple of context, category info and section customizations, builds the list of custom
 * categories an item could be moved into, with each category's live item count. Input that fails
 * the checks, or no other category to move to, yields a single empty list. Otherwise the counts
 * come from the DAO query, and a fresh list is emitted each time that query emits.
 */
package tv.own.owntv.features.customize

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import tv.own.owntv.core.customize.SectionCustomizations

internal class CustomizeMoveTargetsFlatMap(
    private val viewModel: CustomizeItemsViewModel,
) {
    suspend fun invoke(collector: FlowCollector<Any?>, value: Any?) {
        val (
            ctx,
            info,
            customizations,
        ) = value as Triple<CustomizeItemsViewModel.Ctx, CustomizeItemsViewModel.CatInfo?, SectionCustomizations>
        // A negative profile id is treated as no active profile.
        val flow = if (
            ctx.profileId < 0L ||
            info == null ||
            customizations.customCategories.isEmpty()
        ) {
            flowOf(emptyList<MoveTarget>())
        } else {
            // The current category is dropped, so it is never offered as a target for itself.
            val contextKeys = customizations.customCategories
                .map { category ->
                    category.id
                }
                .filter { key ->
                    key != info.contextKey
                }
            // For example, if the only custom category is the current one, nothing is left to
            // query.
            if (contextKeys.isEmpty()) {
                flowOf(emptyList<MoveTarget>())
            } else {
                viewModel.customCategoryDao.observeCountsByContexts(
                    ctx.profileId,
                    info.mediaType,
                    contextKeys,
                    // -1 stands for "no source" so the query still gets a non-empty list
                    info.sourceIds.ifEmpty {
                        listOf(-1L)
                    },
                ).map { rows ->
                    val counts = rows.associateBy { row ->
                        row.contextKey
                    }
                    // Iterating customCategories rather than the query rows keeps the user's
                    // category order. It also lists categories with no matching row, with a count
                    // of 0.
                    customizations.customCategories
                        .filter { category ->
                            category.id in contextKeys
                        }
                        .map { category ->
                            MoveTarget(
                                id = category.id,
                                name = category.name,
                                count = counts[category.id]?.count ?: 0,
                            )
                        }
                }
            }
        }
        collector.emitAll(flow = flow)
    }
}
