package tv.own.owntv

import android.app.Application
import androidx.work.Configuration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.koin.android.ext.koin.androidContext
import org.koin.core.context.startKoin
import tv.own.owntv.core.epg.EpgLogoStore
import tv.own.owntv.core.sync.work.KoinWorkerFactory
import tv.own.owntv.di.allModules
import tv.own.owntv.features.panel.PanelGuideSync
import tv.own.owntv.player.PlaybackStartup

/**
 * The application named in the manifest: Koin starts here with every module, before any activity,
 * receiver or WorkManager worker asks it for something.
 */
class OwnTVApplication : Application(), Configuration.Provider {
    override fun onCreate() {
        super.onCreate()
        val koin = startKoin {
            androidContext(this@OwnTVApplication)
            modules(allModules)
        }.koin
        koin.get<CoroutineScope>().launch { startSportsRepository() }
        EpgLogoStore.start(koin.get(), koin.get(), koin.get(), koin.get())
        // The panel's guides are kept fresh in the background for as long as the app runs.
        koin.get<PanelGuideSync>().start(koin.get())
        PlaybackStartup.start(this, koin.get(), koin.get())
    }

    // The manifest removes WorkManager's own initializer, so WorkManager takes this configuration
    // the first time it is asked for; its workers are built with their dependencies from Koin.
    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().setWorkerFactory(KoinWorkerFactory()).build()
}
