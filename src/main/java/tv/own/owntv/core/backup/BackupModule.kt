package tv.own.owntv.core.backup

import org.koin.dsl.module

/** The user-data writer and the backup pieces. Needs databaseModule. */
val backupModule = module {
    single { UserDataWriter(get(), get(), get()) }
}
