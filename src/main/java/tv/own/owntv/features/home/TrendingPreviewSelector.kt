/*
 * Selecting a trending item stops the current preview and loads its snapshot's title and trailer
 * key into the trailer states.
 */
package tv.own.owntv.features.home

import androidx.compose.runtime.MutableState

import tv.own.owntv.core.home.TrendingHomeItem

internal class TrendingPreviewSelector(
    private val vm: HomeViewModel,
    private val trailerTitle: MutableState<String?>,
    private val trailerVideoKey: MutableState<String?>,
) : (TrendingHomeItem) -> Unit {
    override fun invoke(item: TrendingHomeItem) {
        vm.stopPreview()
        trailerTitle.value = item.snapshot.localizedTitle
        trailerVideoKey.value = item.snapshot.trailerKey
    }
}
