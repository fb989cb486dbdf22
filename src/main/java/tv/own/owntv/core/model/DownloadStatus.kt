package tv.own.owntv.core.model

/** Lifecycle state of a download. */
enum class DownloadStatus {
    QUEUED,

    RUNNING,

    PAUSED,

    COMPLETED,

    FAILED,
}
