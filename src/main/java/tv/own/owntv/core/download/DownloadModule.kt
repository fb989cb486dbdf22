package tv.own.owntv.core.download

import org.koin.android.ext.koin.androidContext
import org.koin.dsl.module

/** Downloads: the engine, the manager that queues work for it, and the running-downloads tracker. */
val downloadModule = module {
    single { DownloadActivityTracker() }
    single { DownloadEngine(get(), get(), get(), get(), get(), get(), get()) }
    single { DownloadManager(androidContext(), get(), get(), get()) }
}
