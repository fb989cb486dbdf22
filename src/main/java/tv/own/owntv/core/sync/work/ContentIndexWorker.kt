package tv.own.owntv.core.sync.work

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import tv.own.owntv.core.sync.ImportFinalizer

/** Indexes the titles a sync wrote (the source id in the input data) outside the sync itself. */
class ContentIndexWorker(
    context: Context,
    params: WorkerParameters,
    private val importFinalizer: ImportFinalizer,
) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        importFinalizer.indexContent(inputData.getLong(CatalogSyncScheduler.KEY_SOURCE_ID, -1))
        return Result.success()
    }
}
