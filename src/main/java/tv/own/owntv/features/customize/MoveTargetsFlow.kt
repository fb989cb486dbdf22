package tv.own.owntv.features.customize

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

import tv.own.owntv.core.customize.SectionCustomizations
import tv.own.owntv.core.database.dao.CustomCategoryCount

/**
 * Resolves each target context key to a [MoveTarget] carrying its display
 * name (the renamed category name, else the custom category's name) and its
 * item count from the latest counts (0 when absent).
 */
internal class MoveTargetsFlow(
    private val flow: Flow<List<CustomCategoryCount>>,
    private val targets: List<String>,
    private val cust: SectionCustomizations,
) : Flow<List<MoveTarget>> {
    override suspend fun collect(collector: FlowCollector<List<MoveTarget>>) {
        flow.collect(object : FlowCollector<List<CustomCategoryCount>> {
            override suspend fun emit(value: List<CustomCategoryCount>) {
                // Targets keep their input order and are rebuilt on every counts emission. A key
                // with no rename must match a custom category id, else first throws
                // NoSuchElementException and the flow fails.
                val customs = targets.map { key ->
                    MoveTarget(
                        id = key,
                        name = cust.categoryNames[key]
                            ?: cust.customCategories.first { it.id == key }.name,
                        count = value.firstOrNull { it.contextKey == key }?.count ?: 0,
                    )
                }
                collector.emit(customs)
            }
        })
    }
}
