package tv.own.owntv.features.customize

import androidx.paging.Pager
import androidx.paging.PagingConfig
import androidx.paging.PagingData
import androidx.paging.map
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import tv.own.owntv.core.customize.SectionCustomizations

internal class CustomizeItemsFlatMap(
    private val viewModel: CustomizeItemsViewModel,
) {
    suspend fun invoke(collector: FlowCollector<Any?>, value: Any?) {
        val (
            info,
            hidden,
            customizations,
        ) = value as Triple<CustomizeItemsViewModel.CatInfo?, Boolean, SectionCustomizations>
        // With no category there is nothing to page, so a single empty PagingData is emitted
        // instead of building a Pager.
        val flow = if (info == null) {
            flowOf(PagingData.empty<CustomizeItemUi>())
        } else {
            // A fresh Pager is built for every info, hidden and customizations combination,
            // loading 60 rows per page.
            Pager(
                config = PagingConfig(pageSize = 60),
                initialKey = null,
                pagingSourceFactory = CustomizeAllItemsFactory(
                    viewModel = viewModel,
                    info = info,
                    hidden = hidden,
                ),
            ).flow.map { data ->
                data.map { row ->
                    val entry = viewModel.resolveHiddenEntry(
                        customizations = customizations,
                        mediaType = info.mediaType,
                        pid = row.pid,
                    )
                    // An item is hidden if either the row or its override says so, and it is
                    // pinned only when an override pins it.
                    CustomizeItemUi(
                        pid = row.pid,
                        displayId = row.displayId,
                        name = row.name,
                        streamUrl = row.streamUrl,
                        posterUrl = row.posterUrl,
                        isHidden = row.isHidden || (entry?.isHidden == true),
                        isFavorite = row.isFavorite,
                        sourceId = row.sourceId,
                        getParentId = entry?.getParentId(),
                        getTitle = entry?.getTitle(),
                        categoryName = row.categoryName,
                        pinnedToTop = entry?.pinnedToTop == true,
                    )
                }
            }
        }
        collector.emitAll(flow = flow)
    }
}
