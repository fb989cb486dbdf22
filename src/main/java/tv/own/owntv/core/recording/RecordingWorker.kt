/*
 * Runs the capture of one recording as unique WorkManager work named after its id. enqueue stores
 * the id in the input data, doWork hands it to the engine, and cancel drops the work of that name.
 */
package tv.own.owntv.core.recording

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import tv.own.owntv.core.i18n.LocaleStore

/** Records one due recording through [RecordingEngine]; started by its alarm or at once. */
class RecordingWorker(
    appContext: Context,
    params: WorkerParameters,
    private val engine: RecordingEngine,
    private val localeStore: LocaleStore,
) : CoroutineWorker(appContext, params) {

    override suspend fun doWork(): Result {
        // A missing id reads as -1 and is skipped; either way the work reports success, so it is
        // never retried.
        val id = inputData.getLong(KEY_ID, -1L)
        if (id > 0L) engine.record(id)
        return Result.success()
    }

    companion object {
        const val KEY_ID = "recording_id"

        private fun name(id: Long) = "recording-$id"

        fun enqueue(context: Context, id: Long) {
            val request = OneTimeWorkRequestBuilder<RecordingWorker>().setInputData(workDataOf(KEY_ID to id)).build()
            // KEEP ignores a second enqueue of the same id while its work is still pending or
            // running.
            WorkManager.getInstance(context).enqueueUniqueWork(name(id), ExistingWorkPolicy.KEEP, request)
        }

        fun cancel(context: Context, id: Long) {
            WorkManager.getInstance(context).cancelUniqueWork(name(id))
        }
    }
}
