package tv.own.owntv.features.live

import tv.own.owntv.core.live.LiveKey

/** `first` predicate over a rail snapshot: does it carry this folder row? */
internal class RailHasFolder(private val folder: LiveKey.Folder) :
    suspend (List<LiveRailItem>) -> Boolean {
    /**
     * True when any row's key equals the folder; an empty snapshot gives false.
     */
    override suspend fun invoke(list: List<LiveRailItem>) = list.any { it.key == folder }
}
