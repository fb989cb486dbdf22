package tv.own.owntv.core.backup

import org.koin.android.ext.koin.androidContext
import org.koin.core.module.dsl.viewModel
import org.koin.dsl.module
import tv.own.owntv.di.BackupViewModelCreator
import tv.own.owntv.features.settings.BackupViewModel

/**
 * The user-data writer, the resolver of restored or synced user data, the backup manager and the
 * backup page's view model. Needs databaseModule (and settings and companion for the view model).
 */
val backupModule = module {
    single { UserDataWriter(get(), get(), get()) }
    single { UserDataResolver(androidContext(), get(), get(), get(), get(), get(), get(), get(), get()) }
    single { BackupManager(get(), get(), get(), get(), get(), get(), get(), get(), get(), get()) }
    viewModel { BackupViewModelCreator()(this, it) as BackupViewModel }
}
