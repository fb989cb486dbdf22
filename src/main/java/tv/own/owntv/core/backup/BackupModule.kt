package tv.own.owntv.core.backup

import org.koin.android.ext.koin.androidContext
import org.koin.dsl.module

/** The user-data writer, the resolver of restored or synced user data, and the backup manager. Needs databaseModule. */
val backupModule = module {
    single { UserDataWriter(get(), get(), get()) }
    single { UserDataResolver(androidContext(), get(), get(), get(), get(), get(), get(), get(), get()) }
    single { BackupManager(get(), get(), get(), get(), get(), get(), get(), get(), get(), get()) }
}
