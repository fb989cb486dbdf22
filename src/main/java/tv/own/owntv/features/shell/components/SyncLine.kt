package tv.own.owntv.features.shell.components

import tv.own.owntv.core.download.DownloadActivityTracker
import tv.own.owntv.core.recording.RecordingProgress
import tv.own.owntv.core.sync.EpgActivityTracker
import tv.own.owntv.core.sync.SyncActivityTracker
import tv.own.owntv.core.sync.TrendingActivityTracker

/**
 * One line in the sync stack — a single running background operation, one subtype per kind of
 * activity (catalogue sync, EPG sync, trending build, sports refresh, download, recording).
 */
internal sealed interface SyncLine {

    /**
     * As data classes, two lines are equal whenever their payloads are equal.
     */
    data class Catalog(val sync: SyncActivityTracker.ActiveSync) : SyncLine

    data class Epg(val sync: EpgActivityTracker.ActiveEpgSync) : SyncLine

    data class Trending(val build: TrendingActivityTracker.ActiveBuild) : SyncLine

    // Sports carries no payload of its own.
    data object Sports : SyncLine

    data class Download(val download: DownloadActivityTracker.ActiveDownload) : SyncLine

    /**
     * Unlike the other cases, this wraps a RecordingProgress rather than a tracker's active entry.
     */
    data class Recording(val recording: RecordingProgress) : SyncLine

    // Same `ActiveBuild` as `Trending`, kept as a distinct case so the two can be told apart.
    data class TrendingDetail(val build: TrendingActivityTracker.ActiveBuild) : SyncLine
}
