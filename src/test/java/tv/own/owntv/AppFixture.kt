package tv.own.owntv

import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.room.Room
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.koin.android.ext.koin.androidContext
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.koin.dsl.module
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import standin.metadata.MetadataServer
import standin.provider.ProviderServer
import tv.own.owntv.core.customize.CustomizationStore
import tv.own.owntv.core.customize.SectionCustomizations
import tv.own.owntv.core.database.OwnTVDatabase
import tv.own.owntv.core.database.entity.ChannelEntity
import tv.own.owntv.core.database.entity.SourceEntity
import tv.own.owntv.core.model.MediaType
import tv.own.owntv.core.model.SourceType
import tv.own.owntv.core.repository.SourceRepository
import tv.own.owntv.core.settings.SettingsRepository
import tv.own.owntv.di.allModules

/**
 * The app's Koin modules over an in-memory database (main-thread queries allowed per [mainThreadQueries]), and the
 * provider and metadata stand-ins, each started when a test first uses it. After a test's own @After steps, the stores
 * drain, the activity that the test [started] ends, Koin stops, the database closes and the stand-ins that started stop.
 */
abstract class AppFixture(mainThreadQueries: Boolean = true) {
    protected val app = RuntimeEnvironment.getApplication()
    private val serverStart = lazy { ProviderServer.start(0, File("stubs/standin/provider/data")) }
    protected val server by serverStart
    private val metadataStart = lazy { MetadataServer(0, "standin-key").start() }
    protected val metadata by metadataStart
    protected val db = Room.inMemoryDatabaseBuilder(app, OwnTVDatabase::class.java).apply { if (mainThreadQueries) allowMainThreadQueries() }.build()
    protected val koin = startKoin { androidContext(app); modules(allModules + module { single { db } }) }.koin

    protected var started: ActivityController<out ComponentActivity>? = null

    /** What a test ends after the stores drained and before its activity ends. */
    protected open fun beforeActivityEnds() {}

    @Before
    fun clearComposeDispatch() = clearDroppedComposeDispatch()

    @After
    fun closeApp() {
        drainStores()
        beforeActivityEnds()
        // The activity's composition goes, and what it queued on the main looper runs, before the looper is reset.
        started?.let { it.pause().stop().destroy(); shadowOf(Looper.getMainLooper()).idle() }
        // Background work that ended with the activity hands its last steps to the main looper: they run before
        // Robolectric resets the looper, or a dispatch left pending there would hold up the next test's screen.
        repeat(10) { Thread.sleep(10); shadowOf(Looper.getMainLooper()).idle() }
        stopKoin()
        db.close()
        if (serverStart.isInitialized()) server.stop()
        if (metadataStart.isInitialized()) metadata.stop()
    }

    /** The provider's Xtream account added for [profileId] as "X" and synced; its id. */
    protected suspend fun syncedXtream(profileId: Long): Long {
        val repository = koin.get<SourceRepository>()
        val id = repository.addSource(
            SourceEntity(name = "X", type = SourceType.XTREAM, url = server.baseUrl(), username = "demo", password = "secret"),
            profileId = profileId,
        )
        repository.sync(id)
        return id
    }

    /**
     * The provider's Xtream account synced for profile 1, made the active one with [settings] applied and Live TV's
     * customisations cleared; then the shell starts, focused. The shell and the channels.
     */
    protected fun startShell(settings: suspend SettingsRepository.() -> Unit): Pair<ComponentActivity, List<ChannelEntity>> {
        val channels = runBlocking {
            val id = syncedXtream(1L)
            koin.get<SettingsRepository>().apply { setActiveProfile(1L); settings() }
            koin.get<CustomizationStore>().edit(1L, MediaType.LIVE) { SectionCustomizations() }
            db.channelDao().snapshotAll(listOf(id), 10)
        }
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().windowFocusChanged(true).also { started = it }.get()
        return activity to channels
    }
}
