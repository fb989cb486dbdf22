package tv.own.owntv.features.more

import tv.own.owntv.core.model.MediaType

/** Loads the watch history of one profile and type as a map of item id to watched-at time. */
internal class WatchedHistoryLoader(private val model: MoreCountsViewModel, private val pid: Long, private val type: MediaType) {
    suspend fun load(): Map<Long, Long> =
        model.historyDao.getForProfileType(pid, type).associate { it.itemId to it.watchedAt }
}
