package tv.own.owntv.core.sync

/** How one sync of a source ended. */
sealed interface SyncResult {
    /** [warnings]: what may have left the catalogue incomplete, as the import shows it. */
    data class Success(val channels: Int, val movies: Int, val series: Int, val warnings: List<SyncWarning> = emptyList()) : SyncResult
    data class Failed(val error: Throwable) : SyncResult
    data object Cancelled : SyncResult
}
