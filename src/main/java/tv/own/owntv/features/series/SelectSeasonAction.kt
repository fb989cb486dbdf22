/*
 * Binds a season number to vm; invoking it calls vm.selectSeason with that season.
 */
package tv.own.owntv.features.series

internal class SelectSeasonAction(
    private val vm: SeriesViewModel,
    private val season: Int,
) : () -> Unit {
    override fun invoke() {
        vm.selectSeason(season)
    }
}
