package tv.own.owntv.core.download

import tv.own.owntv.core.database.entity.DownloadEntity
import tv.own.owntv.core.model.DownloadStatus

/** Queue ordering. Pure. */
object DownloadQueue {

    /** Among the active (QUEUED / RUNNING) downloads ordered by creation time, the one just
     before [id], provided [id] itself is still queued. `null` when [id] is not active, is the
     oldest active download, or is not queued. */
    fun startsAfter(rows: List<DownloadEntity>, id: Long): DownloadEntity? {
        // RUNNING rows are kept, so the predecessor may be the running download.
        val active = rows
            .filter { it.status == DownloadStatus.QUEUED || it.status == DownloadStatus.RUNNING }
            .sortedBy { it.createdAt }
        val index = active.indexOfFirst { it.id == id }
        // -1 (not active) and 0 (oldest, nothing ahead) both fail index > 0, giving null.
        return if (index > 0 && active[index].status == DownloadStatus.QUEUED) active[index - 1] else null
    }
}
