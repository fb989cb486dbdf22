package tv.own.owntv.core.sync

/** How one sync of a source ended. */
sealed interface SyncResult {
    data class Success(val channels: Int, val movies: Int, val series: Int) : SyncResult
    data class Failed(val error: Throwable) : SyncResult
    data object Cancelled : SyncResult
}
