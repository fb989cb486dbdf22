/*
 * Builds WorkManager workers by matching the requested class name against a fixed set of worker
 * classes and filling each constructor with services looked up from the global Koin container.
 * WorkManager calls createWorker with the class name recorded for a request. A matching branch
 * passes the context and parameters first, then the resolved services in constructor order. Koin
 * must already be started before any worker is requested, because every lookup goes through
 * GlobalContext.
 */
package tv.own.owntv.core.sync.work

import android.content.Context
import androidx.work.ListenableWorker
import androidx.work.WorkerFactory
import androidx.work.WorkerParameters
import org.koin.core.context.GlobalContext
import tv.own.owntv.core.database.dao.EpgDao
import tv.own.owntv.core.database.dao.SourceDao
import tv.own.owntv.core.download.DownloadEngine
import tv.own.owntv.core.download.DownloadWorker
import tv.own.owntv.core.epg.EpgSourceStore
import tv.own.owntv.core.i18n.LocaleStore
import tv.own.owntv.core.launcher.LauncherIntegrationRepository
import tv.own.owntv.core.live.ConnectionLimits
import tv.own.owntv.core.live.OpenStreamRegistry
import tv.own.owntv.core.live.WatchSession
import tv.own.owntv.core.network.ConnectivityObserver
import tv.own.owntv.core.recording.RecordingEngine
import tv.own.owntv.core.recording.RecordingManager
import tv.own.owntv.core.recording.RecordingWorker
import tv.own.owntv.core.repository.EpgRepository
import tv.own.owntv.core.repository.SourceRepository
import tv.own.owntv.core.settings.SettingsRepository
import tv.own.owntv.core.sports.MatchAlertScheduler
import tv.own.owntv.core.sports.MatchAlertWorker
import tv.own.owntv.core.sports.MatchNotifications
import tv.own.owntv.core.sports.SportsSource
import tv.own.owntv.core.sync.EpgActivityTracker
import tv.own.owntv.core.sync.ImportFinalizer
import tv.own.owntv.core.sync.SyncActivityTracker
import tv.own.owntv.core.sync.SyncManager
import tv.own.owntv.core.sync.TrendingActivityTracker
import tv.own.owntv.core.timeshift.TimeshiftManager
import tv.own.owntv.core.trending.TrendingRepository

/**
 * Instantiates this app's WorkManager workers through Koin. Without a custom
 * WorkerFactory, WorkManager constructs workers reflectively with only
 * (Context, WorkerParameters). This factory resolves each worker's
 * dependencies (constructor parameters) from Koin, so workers can declare
 * them like any other class.
 *
 * Returning null for an unrecognised class defers to WorkManager's default
 * reflective construction.
 */
class KoinWorkerFactory : WorkerFactory() {
    /**
     * Names are compared with fully qualified JVM names from ::class.java.name, so moving or
     * renaming a worker class changes the matched string, and work enqueued under the old name
     * falls through to the null branch.
     */
    override fun createWorker(
        appContext: Context,
        workerClassName: String,
        workerParameters: WorkerParameters,
    ): ListenableWorker? {
        // GlobalContext.get() throws if Koin has not been started, so worker creation fails rather
        // than returning null in that case; the container is fetched once and reused for every
        // lookup in the chosen branch.
        val koin = GlobalContext.get()
        return when (workerClassName) {
            // Each koin.get resolves by the requested type, so argument order must match the
            // worker constructor by hand; a type with no Koin definition fails here at runtime,
            // not at compile time.
            CatalogSyncWorker::class.java.name -> CatalogSyncWorker(
                appContext, workerParameters,
                koin.get<SourceRepository>(),
                koin.get<SourceDao>(),
                koin.get<ImportFinalizer>(),
                koin.get<CatalogSyncScheduler>(),
                koin.get<LauncherIntegrationRepository>(),
                koin.get<ConnectivityObserver>(),
                koin.get<EpgRepository>(),
                koin.get<SettingsRepository>(),
                koin.get<WatchSession>(),
                koin.get<SyncActivityTracker>(),
            )
            // EpgSyncWorker receives the EpgDao directly alongside EpgRepository, and like the
            // catalog worker also gets WatchSession and its own scheduler.
            EpgSyncWorker::class.java.name -> EpgSyncWorker(
                appContext, workerParameters,
                koin.get<EpgRepository>(),
                koin.get<EpgSourceStore>(),
                koin.get<ConnectivityObserver>(),
                koin.get<EpgActivityTracker>(),
                koin.get<RecordingManager>(),
                koin.get<LocaleStore>(),
                koin.get<WatchSession>(),
                koin.get<EpgSyncScheduler>(),
                koin.get<EpgDao>(),
            )
            TrendingRefreshWorker::class.java.name -> TrendingRefreshWorker(
                appContext, workerParameters,
                koin.get<TrendingRepository>(),
                koin.get<SourceDao>(),
                koin.get<TrendingActivityTracker>(),
            )
            // ContentIndexWorker needs only ImportFinalizer, the same type the catalog sync and
            // backfill workers receive.
            ContentIndexWorker::class.java.name -> ContentIndexWorker(
                appContext, workerParameters,
                koin.get<ImportFinalizer>(),
            )
            // The same WatchSession, OpenStreamRegistry and TimeshiftManager types also appear in
            // the backfill branch below, so both workers receive whatever instances Koin returns
            // for those types.
            ConnectionMeasurementWorker::class.java.name -> ConnectionMeasurementWorker(
                appContext, workerParameters,
                koin.get<SourceDao>(),
                koin.get<ConnectionLimits>(),
                koin.get<WatchSession>(),
                koin.get<OpenStreamRegistry>(),
                koin.get<TimeshiftManager>(),
            )
            CatalogBackfillWorker::class.java.name -> CatalogBackfillWorker(
                appContext, workerParameters,
                koin.get<SyncManager>(),
                koin.get<OpenStreamRegistry>(),
                koin.get<SyncActivityTracker>(),
                koin.get<CatalogSyncScheduler>(),
                koin.get<ImportFinalizer>(),
                koin.get<WatchSession>(),
                koin.get<TimeshiftManager>(),
            )
            // RecordingWorker and DownloadWorker come from other packages but are built the same
            // way, each from its engine plus LocaleStore.
            RecordingWorker::class.java.name -> RecordingWorker(
                appContext, workerParameters,
                koin.get<RecordingEngine>(),
                koin.get<LocaleStore>(),
            )
            DownloadWorker::class.java.name -> DownloadWorker(
                appContext, workerParameters,
                koin.get<DownloadEngine>(),
                koin.get<LocaleStore>(),
            )
            // Any worker class added later needs its own branch here, or it reaches the null
            // branch instead.
            MatchAlertWorker::class.java.name -> MatchAlertWorker(
                appContext, workerParameters,
                koin.get<SportsSource>(),
                koin.get<MatchAlertScheduler>(),
                koin.get<MatchNotifications>(),
                koin.get<SettingsRepository>(),
            )
            else -> null
        }
    }
}
