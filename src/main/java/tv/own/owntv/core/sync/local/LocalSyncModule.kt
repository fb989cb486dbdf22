package tv.own.owntv.core.sync.local

import org.koin.android.ext.koin.androidContext
import org.koin.dsl.module

/** Local device sync. Needs backupModule, databaseModule, coreModule and networkModule. */
val localSyncModule = module {
    single { LocalSyncManager(androidContext(), get(), get(), get(), get(), get(), get()) }
}
