package tv.own.owntv.features.more

import tv.own.owntv.core.model.MediaType

/** Removes one history entry of a profile; for movies the saved progress is cleared as well. */
internal class RemoveHistoryAction(private val entry: HistoryEntry, private val model: MoreCountsViewModel, private val pid: Long) {
    suspend fun run() {
        val uw = model.userDataWriter
        when (entry.type) {
            // Series entries use their own removal call and never clear progress.
            MediaType.SERIES -> uw.removeSeriesHistory(pid, entry.id)
            else -> {
                uw.removeHistory(pid, entry.type, entry.id)
                // Only movies have progress cleared; other types just lose the history entry.
                if (entry.type == MediaType.MOVIE) uw.clearProgress(pid, MediaType.MOVIE, entry.id)
            }
        }
    }
}
