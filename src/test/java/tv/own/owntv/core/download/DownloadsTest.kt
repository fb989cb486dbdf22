package tv.own.owntv.core.download

import android.content.Context
import android.os.Looper
import androidx.room.Room
import androidx.work.Configuration
import androidx.work.WorkerFactory
import androidx.work.WorkerParameters
import androidx.work.impl.WorkManagerImpl
import java.io.File
import androidx.lifecycle.viewModelScope
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import tv.own.owntv.core.customize.customizeModule
import tv.own.owntv.core.live.WatchSession
import tv.own.owntv.core.metadata.metadataModule
import tv.own.owntv.core.network.networkModule
import tv.own.owntv.core.settings.SettingsRepository
import tv.own.owntv.di.playerModule
import tv.own.owntv.drainStores
import tv.own.owntv.features.downloads.DownloadsViewModel
import tv.own.owntv.player.OwnTVPlayer
import tv.own.owntv.until
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.android.ext.koin.androidContext
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.koin.dsl.module
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.provider.ProviderServer
import tv.own.owntv.core.database.OwnTVDatabase
import tv.own.owntv.core.database.databaseModule
import tv.own.owntv.core.database.entity.DownloadEntity
import tv.own.owntv.core.database.entity.MovieEntity
import tv.own.owntv.core.database.entity.SourceEntity
import tv.own.owntv.core.di.coreModule
import tv.own.owntv.core.i18n.LocaleStore
import tv.own.owntv.core.live.liveCoreModule
import tv.own.owntv.core.model.DownloadReason
import tv.own.owntv.core.model.DownloadStatus
import tv.own.owntv.core.model.MediaType
import tv.own.owntv.core.model.SourceType
import tv.own.owntv.core.sync.syncModule

/** Downloads through the manager, WorkManager's worker and the engine, against the provider stand-in. */
@RunWith(RobolectricTestRunner::class)
class DownloadsTest {
    private val app = RuntimeEnvironment.getApplication()
    private val db = Room.inMemoryDatabaseBuilder(app, OwnTVDatabase::class.java).build()
    /** While set, every block request waits a while, so a download stays running long enough to act on it. */
    private val slow = AtomicBoolean(false)
    /** While set, the provider answers every request as not found. */
    private val missing = AtomicBoolean(false)
    private val client = OkHttpClient.Builder().addInterceptor { chain ->
        if (missing.get()) {
            return@addInterceptor Response.Builder().request(chain.request()).protocol(Protocol.HTTP_1_1).code(404).message("Not Found")
                .body("".toResponseBody()).build()
        }
        // A request for exactly bytes=0-0 skips the 3 s wait, so only the other requests are held
        // back.
        if (slow.get() && chain.request().header("Range") != "bytes=0-0") Thread.sleep(3_000)
        chain.proceed(chain.request())
    }.build()
    /**
     * The last module declares the database and client again, so the download code gets the
     * in-memory database and the intercepting client above.
     */
    private val koin = startKoin {
        androidContext(app)
        modules(coreModule, databaseModule, networkModule, syncModule, liveCoreModule, customizeModule, metadataModule, playerModule, downloadModule,
            module { single { db }; single { client } })
    }.koin
    private val server = ProviderServer.start(0, File("stubs/standin/provider/data"))
    private val manager = koin.get<DownloadManager>()
    private val dao = db.downloadDao()

    init {
        // WorkManager builds the workers as the app's Koin worker factory does.
        for (field in listOf("sDelegatedInstance", "sDefaultInstance")) {
            // Both static instances are cleared because WorkManager refuses a second initialize in
            // one process. Each test instance needs a factory bound to its own Koin.
            WorkManagerImpl::class.java.getDeclaredField(field).apply { isAccessible = true }.set(null, null)
        }
        val factory = object : WorkerFactory() {
            // Only DownloadWorker is built here. Returning null for any other class lets
            // WorkManager fall back to its default way of creating workers.
            override fun createWorker(context: Context, name: String, params: WorkerParameters) =
                if (name == DownloadWorker::class.java.name) DownloadWorker(context, params, koin.get(), koin.get<LocaleStore>()) else null
        }
        WorkManagerImpl.initialize(app, Configuration.Builder().setWorkerFactory(factory).build())
    }

    /**
     * Kept so close() can cancel the page's scope, whose collectors would otherwise outlive the
     * test.
     */
    private var vm: DownloadsViewModel? = null

    @After
    fun close() {
        // Cancelled before Koin stops and the database closes, so the page's flows stop reading
        // first.
        vm?.viewModelScope?.cancel()
        slow.set(false)
        drainStores()
        stopKoin()
        server.stop()
        db.close()
    }

    /**
     * Adds one source and one movie, then reads the movie back as id 1. This holds only because
     * each test starts on an empty in-memory database and inserts a single movie. connections is
     * stored as the source's maxConnections.
     */
    private fun movie(remoteId: String, ext: String, connections: Int = 0): MovieEntity = runBlocking {
        val sourceId = db.sourceDao().insert(SourceEntity(name = "Demo", type = SourceType.M3U, url = server.baseUrl(), maxConnections = connections))
        val url = "${server.baseUrl()}/movie/demo/secret/$remoteId.$ext"
        db.movieDao().insertAll(listOf(MovieEntity(sourceId = sourceId, name = "Fast Road", streamUrl = url, containerExt = ext)))
        db.movieDao().getById(1L)!!
    }

    /**
     * Polls the row up to 500 times. Each round idles Robolectric's main looper so work posted to
     * the main thread runs, then sleeps 20 ms, which gives a status roughly ten seconds to appear.
     * On timeout the error carries the row and the infos of the unique work named download-id, to
     * show where a worker stalled.
     */
    private fun until(id: Long, status: DownloadStatus): DownloadEntity = runBlocking {
        repeat(500) {
            val row = dao.getById(id)
            if (row?.status == status) return@runBlocking row
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        throw AssertionError("download $id never reached $status: ${dao.getById(id)} " + androidx.work.WorkManager.getInstance(app).getWorkInfosForUniqueWork("download-$id").get())
    }

    @Test
    fun aMovieIsQueuedFetchedByRangeAndKeptForOfflinePlay() = runBlocking {
        val movie = movie("201", "mp4")
        val id = manager.enqueueMovie(1L, movie)
        val done = until(id, DownloadStatus.COMPLETED)
        val file = File(done.filePath)
        // The reference copy comes from a fresh client without the interceptor, and the saved file
        // must match it byte for byte.
        val whole = OkHttpClient().newCall(okhttp3.Request.Builder().url(movie.streamUrl).build()).execute().body!!.bytes()
        assertArrayEquals(whole, file.readBytes())
        assertEquals(whole.size.toLong(), done.totalBytes)
        // Queued twice, kept once.
        assertEquals(id, manager.enqueueMovie(1L, movie))
        // Played from the page, it loads the file, not the stream.
        koin.get<SettingsRepository>().run { setExternalPlayerMovies(false); setExternalPlayerSeries(false) }
        // With both external player switches off, play should give the built-in player the local
        // file's URI, not the stream URL.
        koin.get<DownloadsViewModel>().also { vm = it }.play(done)
        until { koin.get<OwnTVPlayer>().currentUrl == android.net.Uri.fromFile(file).toString() }
    }

    @Test
    fun aMissingFileFailsWithItsReasonAndRetryQueuesItAgain() = runBlocking {
        missing.set(true)
        val id = manager.enqueueMovie(1L, movie("201", "mp4"))
        val failed = until(id, DownloadStatus.FAILED)
        // The missing flag makes the first request a 404, which the failed row should record as
        // NOT_FOUND along with the code itself.
        assertEquals(DownloadReason.NOT_FOUND to 404, failed.reason to failed.httpCode)
        // Once the file is there again, retry fetches it.
        missing.set(false)
        // Retry queues the same row id again. Delete then removes the row entirely.
        manager.retry(id)
        until(id, DownloadStatus.COMPLETED)
        manager.delete(id)
        assertEquals(null, dao.getById(id))
    }

    @Test
    fun thePageListsDownloadsByStateWithTheirStorageAndPausesAndResumesThem() {
        runBlocking { koin.get<SettingsRepository>().run { setActiveProfile(1L); setDownloadRoot("") } }
        val page = koin.get<DownloadsViewModel>().also { vm = it }
        // With slow set, the download stays RUNNING long enough for the page to list it and report
        // storage.
        slow.set(true)
        val id = runBlocking { manager.enqueueMovie(1L, movie("201", "mp4")) }
        until(id, DownloadStatus.RUNNING)
        // The page must list only this id under RUNNING and report a storage total above zero
        // before the test pauses it.
        until { page.byState.value[DownloadStatus.RUNNING]?.map { it.id } == listOf(id) && (page.storage.value?.totalBytes ?: 0) > 0 }

        page.pause(id)
        until { page.byState.value[DownloadStatus.PAUSED]?.map { it.id } == listOf(id) }
        slow.set(false)
        page.resume(id)
        until { page.byState.value[DownloadStatus.COMPLETED]?.map { it.id } == listOf(id) }
        // The test expects states with no downloads to be left out of byState, so COMPLETED is the
        // only key.
        assertEquals(listOf(DownloadStatus.COMPLETED), page.byState.value.keys.toList())
    }

    @Test
    fun watchingOnAOneConnectionAccountPausesItsDownloadAndAsksWhetherToKeepDownloading() {
        runBlocking { koin.get<SettingsRepository>().setDownloadWatchChoice(SettingsRepository.DownloadWatchChoice.ASK) }
        val guard = koin.get<DownloadWatchGuard>()
        val movie = movie("201", "mp4", connections = 1)
        slow.set(true)
        val id = runBlocking { manager.enqueueMovie(1L, movie) }
        until(id, DownloadStatus.RUNNING)
        // With one allowed connection on the source, the engine's singleStreamBusy must list the
        // source before watching starts, or the guard has nothing to pause.
        until { movie.sourceId in koin.get<DownloadEngine>().singleStreamBusy.value }

        // Opening a watch session on the same source is what the guard reacts to. With the ASK
        // choice it pauses the download and raises a prompt.
        koin.get<WatchSession>().open(movie.sourceId)
        // The prompt comes once the pause has waited out the block being fetched, which a busy machine slows.
        until(rounds = 1500) { guard.prompt.value != null }
        assertEquals(DownloadReason.PAUSED_FOR_WATCHING, until(id, DownloadStatus.PAUSED).reason)
        slow.set(false)
        // Answering not to watch, without remembering the choice, lets the paused download run
        // again to completion.
        guard.answer(watch = false, remember = false)
        until(id, DownloadStatus.COMPLETED)
        // Balances the open above, since sessions are counted per source.
        koin.get<WatchSession>().close(movie.sourceId)
    }

    @Test
    fun aStopThatLandsRightAfterAProgressReportEndsTheDownload() {
        val movie = movie("201", "mp4")
        // The row is written straight through the DAO, bypassing the manager and WorkManager, so
        // runDownload below is the only code acting on it.
        val id = runBlocking { dao.upsert(DownloadEntity(profileId = 1L, mediaType = MediaType.MOVIE, itemId = movie.id, title = movie.name, filePath = File(app.filesDir, "road.mp4").path)) }
        // As a pause's cancel does, between the progress write and the loop that starts workers.
        val run = CoroutineScope(Dispatchers.IO).launch { val self = coroutineContext.job; koin.get<DownloadEngine>().runDownload(id) { self.cancel() } }
        // The job was captured before calling runDownload, so the callback cancels the very
        // coroutine running the download. Once that run completes, the row is expected to settle
        // in QUEUED.
        until { run.isCompleted }
        until(id, DownloadStatus.QUEUED)
    }
}
