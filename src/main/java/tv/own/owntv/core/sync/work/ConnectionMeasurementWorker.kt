package tv.own.owntv.core.sync.work

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import tv.own.owntv.core.database.dao.SourceDao
import tv.own.owntv.core.live.ConnectionLimits
import tv.own.owntv.core.live.OpenStreamRegistry
import tv.own.owntv.core.live.WatchSession
import tv.own.owntv.core.timeshift.TimeshiftManager

/**
 * Measures a source's connection limit in the background (its id in the input data). The
 * measurement opens parallel streams, so it waits while the source is watched or holds a stream.
 */
class ConnectionMeasurementWorker(
    context: Context,
    params: WorkerParameters,
    private val sourceDao: SourceDao,
    private val connectionLimits: ConnectionLimits,
    private val watchSession: WatchSession,
    private val openStreams: OpenStreamRegistry,
    private val timeshift: TimeshiftManager,
) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        val source = sourceDao.getById(inputData.getLong(CatalogSyncScheduler.KEY_SOURCE_ID, -1)) ?: return Result.success()
        if (source.id in watchSession.watching.value || openStreams.openCount(source.id) > 0) return Result.retry()
        connectionLimits.measureAndStore(source, force = false)
        return Result.success()
    }
}
