/*
 * Turns each emitted list of custom-category counts into move targets, one for each custom
 * category in the customizations, kept in that order.
 */
package tv.own.owntv.features.movies

import kotlinx.coroutines.flow.FlowCollector
import tv.own.owntv.core.customize.SectionCustomizations
import tv.own.owntv.core.database.dao.CustomCategoryCount
import tv.own.owntv.features.customize.MoveTarget

@Suppress("UNCHECKED_CAST")
class MoveTargetsCollector<T>(
    private val collector: FlowCollector<List<MoveTarget>>,
    private val cust: SectionCustomizations,
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        val rows = value as List<CustomCategoryCount>
        // The name is the renamed one from categoryNames if present, else the category's own name.
        // The count comes from the first row whose contextKey equals the id, or 0 if no row
        // matches, so an empty row list gives every target a count of 0.
        collector.emit(
            cust.customCategories.map { cat ->
                MoveTarget(
                    cat.id,
                    cust.categoryNames[cat.id] ?: cat.name,
                    rows.firstOrNull { it.contextKey == cat.id }?.count ?: 0,
                )
            },
        )
    }
}
