package tv.own.owntv.core.sync.work

import org.koin.android.ext.koin.androidContext
import org.koin.dsl.module
import tv.own.owntv.core.sync.CatalogPriority
import tv.own.owntv.core.sync.EpgActivityTracker
import tv.own.owntv.core.sync.SyncActivityTracker
import tv.own.owntv.core.sync.TrendingActivityTracker

/** The background-work schedulers, the activity trackers the shell shows. */
val workModule = module {
    single { CatalogSyncScheduler(androidContext()) }
    single { EpgSyncScheduler(androidContext()) }
    single { CatalogPriority() }
    single { SyncActivityTracker() }
    single { EpgActivityTracker() }
    single { TrendingActivityTracker() }
}
