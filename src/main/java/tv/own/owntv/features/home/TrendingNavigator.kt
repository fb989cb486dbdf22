/*
 * Callback that hands a trending index to the view model's navigation.
 */
package tv.own.owntv.features.home

internal class TrendingNavigator(
    private val vm: HomeViewModel,
) : (Int) -> Unit {
    override fun invoke(index: Int) {
        vm.navigateTrending(index)
    }
}
