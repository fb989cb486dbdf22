package tv.own.owntv.core.sync.work

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import tv.own.owntv.core.database.dao.SourceDao
import tv.own.owntv.core.sync.TrendingActivityTracker
import tv.own.owntv.core.trending.TrendingRepository

/** Rebuilds the trending lists in the background, shown in the shell's sync stack while it runs. */
class TrendingRefreshWorker(
    context: Context,
    params: WorkerParameters,
    private val trendingRepository: TrendingRepository,
    private val sourceDao: SourceDao,
    private val tracker: TrendingActivityTracker,
) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        // Trending titles are matched against the catalogue, so with no source there is nothing to build.
        val sourceId = sourceDao.allSourceIds().firstOrNull() ?: return Result.success()
        tracker.build.value = TrendingActivityTracker.ActiveBuild(sourceId)
        return try {
            trendingRepository.refresh()
            Result.success()
        } finally {
            tracker.build.value = null
        }
    }
}
