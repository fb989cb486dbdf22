package tv.own.owntv.features.downloads

import tv.own.owntv.core.model.DownloadStatus

/**
 * A download in either of these statuses can be resumed; other statuses are excluded.
 */
internal val RESUMABLE = setOf(DownloadStatus.PAUSED, DownloadStatus.FAILED)
