/*
 * Wraps an untyped paging flow so that collectors receive row-typed paging data, with the mapping
 * bound to one category and one set of customizations.
 */
package tv.own.owntv.features.customize

import androidx.paging.PagingData
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import tv.own.owntv.core.customize.SectionCustomizations

class AllItemsMappingFlow(
    private val upstream: Flow<PagingData<Any>>,
    private val model: CustomizeItemsViewModel,
    private val ci: CustomizeItemsViewModel.CatInfo,
    private val cust: SectionCustomizations,
) : Flow<PagingData<CustomizeItemRow>> {
    override suspend fun collect(collector: FlowCollector<PagingData<CustomizeItemRow>>) {
        // Nothing runs until collect is called, and each collection collects the upstream again.
        upstream.collect(AllItemsMappingCollector(collector, model, ci, cust))
    }
}
