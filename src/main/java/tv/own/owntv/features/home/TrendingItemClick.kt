/*
 * On a trending item click, it first stops the view model's preview and then opens trending search
 * with the item's canonical title.
 */
package tv.own.owntv.features.home

import tv.own.owntv.core.home.TrendingHomeItem

internal class TrendingItemClick(
    private val vm: HomeViewModel,
    private val onOpenTrendingSearch: (String) -> Unit
) : (TrendingHomeItem) -> Unit {
    override fun invoke(item: TrendingHomeItem) {
        vm.stopPreview()
        onOpenTrendingSearch(item.snapshot.canonicalTitle)
    }
}
