/*
 * Holds an in-memory list of running downloads in a StateFlow: report inserts or replaces the
 * entry with the progress's id, and finish drops it. Observers of active get each new list, in
 * first-report order.
 */
package tv.own.owntv.core.download

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/** The downloads running right now, for the shell's status line and the downloads page. */
class DownloadActivityTracker {
    data class ActiveDownload(
        val id: Long,
        val title: String,
        val downloadedBytes: Long,
        val totalBytes: Long,
    )

    private val _active = MutableStateFlow<List<ActiveDownload>>(emptyList())
    val active: StateFlow<List<ActiveDownload>> = _active.asStateFlow()

    fun report(progress: DownloadProgress) = _active.update { list ->
        val entry = ActiveDownload(progress.id, progress.title, progress.downloadedBytes, progress.totalBytes)
        /**
         * Replacing in place keeps the order; update retries this lambda if another thread changed
         * the list meanwhile, so concurrent reports lose no entries.
         */
        if (list.any { it.id == progress.id }) list.map { if (it.id == progress.id) entry else it } else list + entry
    }

    fun finish(id: Long) = _active.update { list -> list.filterNot { it.id == id } }
}
