package tv.own.owntv.core.download

import org.koin.android.ext.koin.androidContext
import org.koin.core.module.dsl.viewModel
import org.koin.dsl.module
import tv.own.owntv.di.DownloadsViewModelDefinition
import tv.own.owntv.features.downloads.DownloadsViewModel

/**
 * Downloads: the engine, the manager that queues work for it, the running-downloads tracker, the
 * guard that watches for viewing on one-connection accounts from the start, and the page's model.
 */
val downloadModule = module {
    single { DownloadActivityTracker() }
    single { DownloadEngine(get(), get(), get(), get(), get(), get(), get()) }
    single { DownloadManager(androidContext(), get(), get(), get()) }
    single(createdAtStart = true) { DownloadWatchGuard(get(), get(), get(), get(), get(), get()) }
    viewModel { DownloadsViewModelDefinition()(this, it) as DownloadsViewModel }
}
