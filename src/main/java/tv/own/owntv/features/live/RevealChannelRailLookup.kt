package tv.own.owntv.features.live

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.first
import tv.own.owntv.core.live.LiveKey

/** Rail lookup for [LiveViewModel.revealChannel]: the first rail snapshot carrying the folder row. */
internal class RevealChannelRailLookup(
    private val model: LiveViewModel,
    private val folder: LiveKey.Folder,
) : suspend (CoroutineScope) -> List<LiveRailItem> {
    /**
     * Suspends until railItems emits a snapshot holding the folder row, then stops collecting and
     * returns that snapshot.
     */
    override suspend fun invoke(scope: CoroutineScope) =
        model.railItems.first(RailHasFolder(folder))
}
