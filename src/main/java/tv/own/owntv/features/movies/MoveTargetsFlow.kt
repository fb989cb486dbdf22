/*
 * Adapts a flow of custom-category count rows into a flow of move-target lists, built by
 * MoveTargetsCollector.
 */
package tv.own.owntv.features.movies

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import tv.own.owntv.core.customize.SectionCustomizations
import tv.own.owntv.core.database.dao.CustomCategoryCount
import tv.own.owntv.features.customize.MoveTarget

class MoveTargetsFlow(
    private val flow: Flow<List<CustomCategoryCount>>,
    private val cust: SectionCustomizations,
) : Flow<List<MoveTarget>> {
    override suspend fun collect(collector: FlowCollector<List<MoveTarget>>) {
        // The same customizations are used for every emission, so changed customizations need a
        // new MoveTargetsFlow.
        flow.collect(MoveTargetsCollector(collector, cust))
    }
}
