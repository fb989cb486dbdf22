/*
 * WorkManager worker that runs one download by id. doWork polls once a second: it ends when the
 * row is gone or no longer queued or running, and otherwise runs downloadJob only once
 * DownloadQueue.startsAfter finds no download ahead, publishing progress as work data. enqueue and
 * cancel address the work by a unique name per id.
 */
package tv.own.owntv.core.download

import android.content.Context
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import kotlinx.coroutines.delay
import tv.own.owntv.core.i18n.LocaleStore
import tv.own.owntv.core.model.DownloadStatus

/**
 * Runs one queued download. Downloads go one at a time: a worker waits while an older active
 * download is ahead of its own (see [DownloadQueue.startsAfter]).
 */
class DownloadWorker(
    appContext: Context,
    params: WorkerParameters,
    private val engine: DownloadEngine,
    private val localeStore: LocaleStore,
) : CoroutineWorker(appContext, params) {

    override suspend fun doWork(): Result {
        val id = inputData.getLong(KEY_ID, -1L)
        val dao = engine.downloadDao
        while (true) {
            val entity = dao.getById(id) ?: return Result.success()
            // Paused, failed or completed rows end the work with success, so WorkManager does not
            // retry them.
            if (entity.status != DownloadStatus.QUEUED && entity.status != DownloadStatus.RUNNING) return Result.success()
            val active = dao.byStatus(DownloadStatus.QUEUED) + dao.byStatus(DownloadStatus.RUNNING)
            // The active set is rebuilt from the database each round, so a download finished or
            // paused elsewhere frees the slot on the next check.
            if (DownloadQueue.startsAfter(active, id) == null) {
                downloadJob(engine, entity) { p ->
                    setProgressAsync(workDataOf(KEY_ID to p.id, KEY_BYTES to p.downloadedBytes, KEY_TOTAL to p.totalBytes))
                }
                return Result.success()
            }
            // Waits a second before checking the row and the queue again.
            delay(WAIT_MS)
        }
    }

    companion object {
        const val KEY_ID = "download_id"
        const val KEY_BYTES = "downloaded_bytes"
        const val KEY_TOTAL = "total_bytes"
        private const val WAIT_MS = 1_000L

        private fun name(id: Long) = "download-$id"

        /**
         * Wi-Fi only maps to requiring an unmetered network; otherwise any network state is
         * accepted.
         */
        fun enqueue(context: Context, id: Long, wifiOnly: Boolean) {
            val request = OneTimeWorkRequestBuilder<DownloadWorker>()
                .setInputData(workDataOf(KEY_ID to id))
                .setConstraints(
                    Constraints.Builder()
                        .setRequiredNetworkType(if (wifiOnly) NetworkType.UNMETERED else NetworkType.NOT_REQUIRED)
                        .build(),
                )
                .build()
            // REPLACE cancels earlier work for the same id, so resuming restarts it instead of
            // adding a second worker.
            WorkManager.getInstance(context).enqueueUniqueWork(name(id), ExistingWorkPolicy.REPLACE, request)
        }

        fun cancel(context: Context, id: Long) {
            WorkManager.getInstance(context).cancelUniqueWork(name(id))
        }
    }
}
