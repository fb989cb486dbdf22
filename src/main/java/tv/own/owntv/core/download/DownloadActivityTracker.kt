package tv.own.owntv.core.download

import kotlinx.coroutines.flow.MutableStateFlow

/** The downloads running in the background, exposed so the shell's sync stack can show them. */
class DownloadActivityTracker {
    /** One running download and its bytes so far. */
    data class ActiveDownload(val id: Long, val title: String, val bytes: Long = 0, val totalBytes: Long = 0)

    /** Keyed by download id; empty when nothing runs. */
    val active: MutableStateFlow<Map<Long, ActiveDownload>> = MutableStateFlow(emptyMap())
}
