/*
 * Snapshot of one download's progress: bytes received so far against the total.
 */
package tv.own.owntv.core.download

data class DownloadProgress(
    val id: Long,
    val title: String,
    val downloadedBytes: Long,
    val totalBytes: Long,
)
