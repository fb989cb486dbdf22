/*
 * Builds move targets from the emitted per-key counts, one for each custom category, in the
 * customizations' order.
 */
package tv.own.owntv.features.series

import kotlinx.coroutines.flow.FlowCollector
import tv.own.owntv.core.customize.SectionCustomizations
import tv.own.owntv.core.database.dao.CustomCategoryCount
import tv.own.owntv.features.customize.MoveTarget

internal class MoveTargetsCollector(
    private val collector: FlowCollector<List<MoveTarget>>,
    private val customizations: SectionCustomizations,
) : FlowCollector<List<CustomCategoryCount>> {
    override suspend fun emit(value: List<CustomCategoryCount>) {
        // The name comes from categoryNames when the category has been renamed, else from the
        // category itself; the count is the first entry whose contextKey equals the category id,
        // else 0.
        collector.emit(
            customizations.customCategories.map { category ->
                MoveTarget(
                    category.id,
                    customizations.categoryNames[category.id] ?: category.name,
                    value.firstOrNull { it.contextKey == category.id }?.count ?: 0,
                )
            },
        )
    }
}
