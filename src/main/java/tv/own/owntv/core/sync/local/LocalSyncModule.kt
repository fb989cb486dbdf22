/*
 * Registers LocalSyncManager as a single instance and the local sync view model with Koin.
 */
package tv.own.owntv.core.sync.local

import org.koin.android.ext.koin.androidContext
import org.koin.core.module.dsl.viewModel
import org.koin.dsl.module
import tv.own.owntv.di.LocalSyncViewModelDefinition
import tv.own.owntv.features.settings.LocalSyncViewModel

/** Local device sync. Needs backupModule, databaseModule, coreModule and networkModule. */
val localSyncModule = module {
    // The six get() calls resolve the constructor's dependencies by type, in parameter order after
    // the Android context.
    single { LocalSyncManager(androidContext(), get(), get(), get(), get(), get(), get()) }
    // LocalSyncViewModelDefinition is invoked with the Koin scope and the view model parameters,
    // and its result is cast to LocalSyncViewModel.
    viewModel { LocalSyncViewModelDefinition()(this, it) as LocalSyncViewModel }
}
