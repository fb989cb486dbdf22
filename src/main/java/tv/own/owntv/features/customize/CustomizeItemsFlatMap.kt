/*
 * Turns each Triple of category info, ordering flag and section customizations into a stream of
 * paged item rows, for use as a flat-map step whose upstream emits untyped values. When info is
 * null it emits a single empty PagingData. Otherwise it forwards the flow of a new Pager, mapped
 * with that info and those customizations.
 */
package tv.own.owntv.features.customize

import androidx.paging.Pager
import androidx.paging.PagingConfig
import androidx.paging.PagingData
import androidx.paging.PagingSource
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf
import tv.own.owntv.core.customize.SectionCustomizations

internal class CustomizeItemsFlatMap(
    private val viewModel: CustomizeItemsViewModel,
) {
    @Suppress("UNCHECKED_CAST")
    suspend fun invoke(collector: FlowCollector<Any?>, value: Any?) {
        // Only the Triple class is checked at runtime. Wrong component types fail later, where the
        // values are used.
        val (
            info,
            ordered,
            customizations,
        ) = value as Triple<CustomizeItemsViewModel.CatInfo?, Boolean, SectionCustomizations>
        val flow = if (info == null) {
            flowOf(PagingData.empty<CustomizeItemRow>())
        } else {
            // A fresh Pager is built for every info, ordering and customizations combination,
            // loading 60 rows per page; each row carries the renames and hidden flags of
            // customizations.
            AllItemsMappingFlow(
                Pager(
                    config = PagingConfig(pageSize = 60),
                    initialKey = null,
                    pagingSourceFactory = { AllItemsPagingSourceFactory(viewModel, info, ordered)() as PagingSource<Int, Any> },
                ).flow,
                viewModel,
                info,
                customizations,
            )
        }
        // Emission continues for as long as the chosen inner flow keeps emitting.
        collector.emitAll(flow = flow)
    }
}
