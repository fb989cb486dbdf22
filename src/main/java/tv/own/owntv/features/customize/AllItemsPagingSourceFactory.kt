/*
 * Each call asks the view model for a paging source, keyed by the category's ID, its info and the
 * ordering flag.
 */
package tv.own.owntv.features.customize

import androidx.paging.PagingSource

class AllItemsPagingSourceFactory(
    private val model: CustomizeItemsViewModel,
    private val ci: CustomizeItemsViewModel.CatInfo,
    private val ordered: Boolean,
) : () -> PagingSource<Int, *> {
    override fun invoke(): PagingSource<Int, *> = model.pagingSource(ci.categoryId, ci, ordered)
}
