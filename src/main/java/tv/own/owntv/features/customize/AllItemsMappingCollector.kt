/*
 * Forwards each emitted paging stream downstream after converting its items into rows, using the
 * category and customizations fixed at construction.
 */
package tv.own.owntv.features.customize

import androidx.paging.PagingData
import androidx.paging.map
import kotlinx.coroutines.flow.FlowCollector
import tv.own.owntv.core.customize.SectionCustomizations

/** Maps entity PagingData to [CustomizeItemRow] using the current customizations. */
class AllItemsMappingCollector<T : Any>(
    private val downstream: FlowCollector<PagingData<CustomizeItemRow>>,
    private val model: CustomizeItemsViewModel,
    private val ci: CustomizeItemsViewModel.CatInfo,
    private val cust: SectionCustomizations,
) : FlowCollector<PagingData<T>> {
    override suspend fun emit(value: PagingData<T>) {
        // A new mapper is built for each emission, and each item is converted only as its page
        // loads.
        downstream.emit(value.map(AllItemsRowMapper(model, ci, cust)))
    }
}
