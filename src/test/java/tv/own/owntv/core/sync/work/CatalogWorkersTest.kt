/*
 * Runs the catalogue, connection-measurement, guide and backfill workers through the app's
 * KoinWorkerFactory, against a local ProviderServer and an in-memory database. runWorker builds
 * the WorkerParameters a worker is handed, creates the worker by class name and awaits doWork.
 * Scheduling, constraints and retries therefore play no part. Each test seeds a source and runs
 * one or more workers. It then checks the rows written, the state flows other screens watch and
 * the work queued for later.
 */
package tv.own.owntv.core.sync.work

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.room.Room
import androidx.work.Configuration
import androidx.work.CoroutineWorker
import androidx.work.WorkManager
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import androidx.work.workDataOf
import java.io.File
import java.util.UUID
import java.util.concurrent.Executors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.android.ext.koin.androidContext
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.koin.dsl.module
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import standin.provider.ProviderServer
import tv.own.owntv.core.database.OwnTVDatabase
import tv.own.owntv.core.database.entity.SourceEntity
import tv.own.owntv.core.epg.EpgSourceStore
import tv.own.owntv.core.model.SourceType
import tv.own.owntv.core.repository.SourceRepository
import tv.own.owntv.core.sync.SyncActivityTracker
import tv.own.owntv.core.sync.SyncResult
import tv.own.owntv.di.allModules
import tv.own.owntv.drainStores

/** Runs [worker] as WorkManager gets it from the app's KoinWorkerFactory, with [input] as its data. */
internal fun runWorker(context: Context, worker: Class<out CoroutineWorker>, vararg input: Pair<String, Any?>): ListenableWorker.Result {
    // One thread serves as both the worker's background executor and its task executor. It is shut
    // down in finally, even when doWork throws.
    val executor = Executors.newSingleThreadExecutor()
    try {
        // A fresh id, the given input, no tags and default runtime extras. The progress and
        // foreground updaters throw, so a worker that reports progress or asks to run in the
        // foreground fails here.
        val params = WorkerParameters(
            UUID.randomUUID(), workDataOf(*input), emptyList(), WorkerParameters.RuntimeExtras(), 0, 0, executor,
            Dispatchers.IO, WorkManagerTaskExecutor(executor), KoinWorkerFactory(), { _, _, _ -> error("no progress") },
            { _, _, _ -> error("no foreground") },
        )
        // The cast fails if the factory returns a worker that is not a CoroutineWorker. doWork
        // then runs to completion on this thread and its Result is returned as is.
        val built = KoinWorkerFactory().createWorker(context, worker.name, params) as CoroutineWorker
        return runBlocking { built.doWork() }
    } finally {
        executor.shutdown()
    }
}

/** The catalogue and guide workers as WorkManager gets them from KoinWorkerFactory, against the provider stand-in. */
@RunWith(RobolectricTestRunner::class)
class CatalogWorkersTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Port 0 picks a free port; the responses come from the files under the given data folder.
     */
    private val provider = ProviderServer.start(0, File("stubs/standin/provider/data"))
    private val db = Room.inMemoryDatabaseBuilder(app, OwnTVDatabase::class.java).allowMainThreadQueries().build()
    private val koin = startKoin {
        androidContext(app)
        // The test database and a plain OkHttpClient come after allModules, so the workers resolve
        // these.
        modules(allModules + module { single { db } } + module { single { OkHttpClient() } })
    }.koin
    init {
        // WorkManager can be initialized only once per process, so later test instances reuse the
        // first setup.
        if (!WorkManager.isInitialized()) WorkManager.initialize(app, Configuration.Builder().build())
        val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Gives the active network the internet capability, so code that checks connectivity sees
        // the device online.
        val online = ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) }
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, online)
    }

    @After
    fun close() {
        // Cancels the app scope before the stores are drained and Koin is stopped. The database
        // and server the workers used are closed last.
        koin.get<CoroutineScope>().cancel()
        drainStores()
        stopKoin()
        db.close()
        provider.stop()
    }

    private fun run(worker: Class<out CoroutineWorker>, vararg input: Pair<String, Any?>) = runWorker(app, worker, *input)

    @Test
    fun theTimedResyncWorkerSyncsAgainPrunesWhatTheListDroppedAndMeasuresTheConnections() {
        // The playlist is a local file, so rewriting it below changes what the second run reads.
        val list = File.createTempFile("list", ".m3u")
        list.writeText("#EXTM3U\n#EXTINF:-1,One\nhttp://127.0.0.1:1/1.ts\n#EXTINF:-1,Two\nhttp://127.0.0.1:1/2.ts\n")
        val id = runBlocking { koin.get<SourceRepository>().addSource(SourceEntity(name = "L", type = SourceType.M3U, url = list.path), 1L) }
        // The shell's sync stack shows the sync while it runs.
        val tracker = koin.get<SyncActivityTracker>()
        val shown = mutableListOf<String>()
        // Unconfined runs the collector on whatever thread updates the tracker. It records the
        // source name each time this source's id is in the active map.
        val watch = CoroutineScope(Dispatchers.Unconfined).launch { tracker.active.collect { a -> a[id]?.let { shown += it.sourceName } } }

        assertEquals(ListenableWorker.Result.success(), run(CatalogSyncWorker::class.java, CatalogSyncScheduler.KEY_SOURCE_ID to id))
        watch.cancel()
        // The name was shown during the run, and the map is empty afterwards.
        assertTrue("L" in shown && tracker.active.value.isEmpty())
        assertEquals(2, runBlocking { db.channelDao().snapshotAll(listOf(id), 10) }.size)
        // The list now leaves out One, so the second run must delete that channel.
        list.writeText("#EXTM3U\n#EXTINF:-1,Two\nhttp://127.0.0.1:1/2.ts\n")
        assertEquals(ListenableWorker.Result.success(), run(CatalogSyncWorker::class.java, CatalogSyncScheduler.KEY_SOURCE_ID to id))
        assertEquals(listOf("Two"), runBlocking { db.channelDao().snapshotAll(listOf(id), 10) }.map { it.name })
        val state = runBlocking { koin.get<CatalogSyncScheduler>().observe(id).first() }
        // The stored state holds the second run's result: one live item, Success(1, 0, 0).
        assertEquals(SyncResult.Success(1, 0, 0), (state as CatalogSyncState.Finished).result)
        // The sync queued the measurement of the source's connection limit, which stores it.
        val queued = WorkManager.getInstance(app).getWorkInfosForUniqueWork("${CatalogSyncScheduler.workName(id)}-connections").get()
        assertEquals(1, queued.size)
        assertEquals(ListenableWorker.Result.success(), run(ConnectionMeasurementWorker::class.java, CatalogSyncScheduler.KEY_SOURCE_ID to id))
        // A non-zero probe time shows the measurement was stored on the source.
        assertTrue(runBlocking { db.sourceDao().getById(id)!!.maxConnectionsProbedAt } > 0)
    }

    @Test
    fun theGuideWorkerImportsAFeedAndRecordsTheSync() {
        // A guide feed on the provider's xmltv.php endpoint. add returns the stored entry, whose
        // id the scheduler, the worker and the store share.
        val feed = koin.get<EpgSourceStore>().add("Guide", "${provider.baseUrl()}/xmltv.php?username=demo&password=secret", null)
        // The EPG sources screen sees the import running, then idle again.
        val seen = mutableListOf<EpgSyncState>()
        val watch = CoroutineScope(Dispatchers.Unconfined).launch { koin.get<EpgSyncScheduler>().observe(feed.id).collect { seen += it } }

        assertEquals(ListenableWorker.Result.success(), run(EpgSyncWorker::class.java, EpgSyncScheduler.KEY_SOURCE_ID to feed.id))
        watch.cancel()
        // At least one Syncing state was seen while the worker ran, and the last state is Idle.
        assertTrue(seen.any { it is EpgSyncState.Syncing } && seen.last() == EpgSyncState.Idle)

        assertTrue(runBlocking { db.epgDao().countForSources(listOf(feed.id)) } > 0)
        val synced = koin.get<EpgSourceStore>().getAll().single { it.id == feed.id }
        // A successful import sets lastSyncAt and leaves no lastError.
        assertTrue(synced.lastSyncAt != null && synced.lastError == null)
    }

    @Test
    fun theBackfillWorkerSyncsTheSectionsLeftForLater() {
        val xtream = SourceEntity(name = "X", type = SourceType.XTREAM, url = provider.baseUrl(), username = "demo", password = "secret")
        val id = runBlocking { koin.get<SourceRepository>().addSource(xtream, 1L) }

        // Only the movie flag is passed, and the check below expects the provider's three movies
        // and no channels.
        val result = run(
            CatalogBackfillWorker::class.java, CatalogSyncScheduler.KEY_SOURCE_ID to id, CatalogBackfillWorker.KEY_NAME to "X",
            CatalogBackfillWorker.KEY_MOVIES to true,
        )

        assertEquals(ListenableWorker.Result.success(), result)
        assertEquals(3 to 0, runBlocking { db.movieDao().countForSourceOnce(id) to db.channelDao().snapshotAll(listOf(id), 10).size })
    }
}
