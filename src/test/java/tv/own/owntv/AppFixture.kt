package tv.own.owntv

import androidx.room.Room
import java.io.File
import org.junit.After
import org.koin.android.ext.koin.androidContext
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.koin.dsl.module
import org.robolectric.RuntimeEnvironment
import standin.metadata.MetadataServer
import standin.provider.ProviderServer
import tv.own.owntv.core.database.OwnTVDatabase
import tv.own.owntv.di.allModules

/**
 * The app's Koin modules over an in-memory database (main-thread queries allowed per [mainThreadQueries]), and the
 * provider and metadata stand-ins, each started when a test first uses it. After a test's own @After steps, the stores
 * drain, Koin stops, the database closes and the stand-ins that started stop.
 */
abstract class AppFixture(mainThreadQueries: Boolean = true) {
    protected val app = RuntimeEnvironment.getApplication()
    private val serverStart = lazy { ProviderServer.start(0, File("stubs/standin/provider/data")) }
    protected val server by serverStart
    private val metadataStart = lazy { MetadataServer(0, "standin-key").start() }
    protected val metadata by metadataStart
    protected val db = Room.inMemoryDatabaseBuilder(app, OwnTVDatabase::class.java).apply { if (mainThreadQueries) allowMainThreadQueries() }.build()
    protected val koin = startKoin { androidContext(app); modules(allModules + module { single { db } }) }.koin

    @After
    fun closeApp() {
        drainStores()
        stopKoin()
        db.close()
        if (serverStart.isInitialized()) server.stop()
        if (metadataStart.isInitialized()) metadata.stop()
    }
}
