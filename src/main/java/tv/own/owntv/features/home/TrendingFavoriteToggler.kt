/*
 * Callback that toggles the favorite state of the given trending item on the view model.
 */
package tv.own.owntv.features.home

import tv.own.owntv.core.home.TrendingHomeItem

internal class TrendingFavoriteToggler(
    private val vm: HomeViewModel,
) : (TrendingHomeItem) -> Unit {
    override fun invoke(item: TrendingHomeItem) {
        vm.toggleTrendingFavorite(item)
    }
}
