/*
 * Adapts a flow of custom category counts into a flow of move targets, using one fixed set of
 * section customizations for every upstream list.
 */
package tv.own.owntv.features.series

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import tv.own.owntv.core.customize.SectionCustomizations
import tv.own.owntv.core.database.dao.CustomCategoryCount
import tv.own.owntv.features.customize.MoveTarget

// Maps each upstream value to move targets using the section customizations.
class MoveTargetsFlow(
    private val upstream: Flow<List<CustomCategoryCount>>,
    private val cust: SectionCustomizations,
) : Flow<List<MoveTarget>> {
    override suspend fun collect(collector: FlowCollector<List<MoveTarget>>) {
        // Nothing runs until collect is called, and each call collects upstream again through a
        // new collector.
        upstream.collect(MoveTargetsCollector(collector, cust))
    }
}
