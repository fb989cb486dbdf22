package tv.own.owntv.core.download

/** Storage model for the downloads screen. */
data class DownloadStorageInfo(
    val freeBytes: Long,
    val totalBytes: Long,
    val usingFallback: Boolean = false,
)
