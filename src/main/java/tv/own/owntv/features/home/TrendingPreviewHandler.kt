/*
 * Stops any preview at once, then in the home scope revalidates the trending item, resolves its
 * details and publishes them into three Compose states.
 */
package tv.own.owntv.features.home

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import tv.own.owntv.core.database.entity.MetadataCacheEntity
import tv.own.owntv.core.home.TrendingHomeItem

internal class TrendingPreviewHandler(
    private val vm: HomeViewModel,
    private val homeScope: CoroutineScope,
    private val detailsMetadata: MutableState<MetadataCacheEntity?>,
    private val detailsTmdbWins: MutableState<Boolean>,
    private val detailsItem: MutableState<TrendingHomeItem?>,
) : (TrendingHomeItem) -> Unit {
    override fun invoke(item: TrendingHomeItem) {
        vm.stopPreview()
        homeScope.launch {
            // A null revalidation ends the coroutine with no state written.
            val current = vm.revalidateTrendingItem(item) ?: return@launch
            val resolved = vm.resolveTrendingDetails(current)
            detailsMetadata.value = resolved.cache
            detailsTmdbWins.value = resolved.tmdbWins
            // Written last, so the metadata and flag already match this item when it changes.
            detailsItem.value = current
        }
    }
}
