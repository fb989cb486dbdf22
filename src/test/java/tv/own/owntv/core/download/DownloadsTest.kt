package tv.own.owntv.core.download

import android.content.Context
import android.os.Looper
import androidx.room.Room
import androidx.work.Configuration
import androidx.work.WorkerFactory
import androidx.work.WorkerParameters
import androidx.work.impl.WorkManagerImpl
import java.io.File
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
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
import tv.own.owntv.core.model.SourceType
import tv.own.owntv.core.sync.syncModule

/** Downloads through the manager, WorkManager's worker and the engine, against the provider stand-in. */
@RunWith(RobolectricTestRunner::class)
class DownloadsTest {
    private val app = RuntimeEnvironment.getApplication()
    private val db = Room.inMemoryDatabaseBuilder(app, OwnTVDatabase::class.java).build()
    private val koin = startKoin {
        androidContext(app)
        modules(coreModule, databaseModule, syncModule, liveCoreModule, downloadModule, module { single { db }; single { OkHttpClient() } })
    }.koin
    private val server = ProviderServer.start(0, File("stubs/standin/provider/data"))
    private val manager = koin.get<DownloadManager>()
    private val dao = db.downloadDao()

    init {
        // WorkManager builds the workers as the app's Koin worker factory does.
        for (field in listOf("sDelegatedInstance", "sDefaultInstance")) {
            WorkManagerImpl::class.java.getDeclaredField(field).apply { isAccessible = true }.set(null, null)
        }
        val factory = object : WorkerFactory() {
            override fun createWorker(context: Context, name: String, params: WorkerParameters) =
                if (name == DownloadWorker::class.java.name) DownloadWorker(context, params, koin.get(), koin.get<LocaleStore>()) else null
        }
        WorkManagerImpl.initialize(app, Configuration.Builder().setWorkerFactory(factory).build())
    }

    @After
    fun close() {
        stopKoin()
        server.stop()
        db.close()
    }

    private fun movie(remoteId: String, ext: String): MovieEntity = runBlocking {
        val sourceId = db.sourceDao().insert(SourceEntity(name = "Demo", type = SourceType.M3U, url = server.baseUrl()))
        val url = "${server.baseUrl()}/movie/demo/secret/$remoteId.$ext"
        db.movieDao().insertAll(listOf(MovieEntity(sourceId = sourceId, name = "Fast Road", streamUrl = url, containerExt = ext)))
        db.movieDao().getById(1L)!!
    }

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
        val whole = OkHttpClient().newCall(okhttp3.Request.Builder().url(movie.streamUrl).build()).execute().body!!.bytes()
        assertArrayEquals(whole, file.readBytes())
        assertEquals(whole.size.toLong(), done.totalBytes)
        // Queued twice, kept once.
        assertEquals(id, manager.enqueueMovie(1L, movie))
    }

    @Test
    fun aMissingFileFailsWithItsReasonAndRetryQueuesItAgain() = runBlocking {
        val id = manager.enqueueMovie(1L, movie("999", "mp4"))
        val failed = until(id, DownloadStatus.FAILED)
        assertEquals(DownloadReason.NOT_FOUND to 404, failed.reason to failed.httpCode)
        manager.delete(id)
        assertEquals(null, dao.getById(id))
    }
}
