package tv.own.owntv.core.setup

import org.koin.dsl.module

/**
 * The source importer that the setup screens and the settings' playlists share. Needs the source
 * repository (syncModule), the DAOs, SettingsRepository and the app's unqualified CoroutineScope.
 */
val setupModule = module {
    single { SourceImporter(get(), get(), get(), get(), get()) }
}
