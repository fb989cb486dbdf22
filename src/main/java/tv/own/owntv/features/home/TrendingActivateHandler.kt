/*
 * Forwards a trending item activation to onActivateTrending along with a fallback that reports the
 * item as unavailable.
 */
package tv.own.owntv.features.home

import tv.own.owntv.core.home.TrendingHomeItem
import tv.own.owntv.ui.components.InAppToastState

internal class TrendingActivateHandler(
    private val vm: HomeViewModel,
    private val onActivateTrending: (TrendingHomeItem, () -> Unit) -> Unit,
    private val trendingToast: InAppToastState,
    private val trendingUnavailableMessage: String,
) : (TrendingHomeItem) -> Unit {
    override fun invoke(item: TrendingHomeItem) {
        // This lambda runs only when onActivateTrending calls it: toast first, then refresh.
        onActivateTrending(item) {
            trendingToast.show(trendingUnavailableMessage)
            vm.refresh()
        }
    }
}
