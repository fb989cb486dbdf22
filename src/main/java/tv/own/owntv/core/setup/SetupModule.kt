package tv.own.owntv.core.setup

import org.koin.core.module.dsl.viewModel
import org.koin.dsl.module
import tv.own.owntv.di.DisplaySizeViewModelCreator
import tv.own.owntv.di.SetupViewModelCreator
import tv.own.owntv.features.setup.DisplaySizeViewModel
import tv.own.owntv.features.setup.SetupViewModel

/**
 * The source importer that the setup screens and the settings' playlists share. Needs the source
 * repository (syncModule), the DAOs, SettingsRepository, the app's unqualified CoroutineScope and the catalogue sync scheduler (workModule).
 */
val setupModule = module {
    single { SourceImporter(get(), get(), get(), get(), get(), get()) }
    viewModel { SetupViewModelCreator()(this, it) as SetupViewModel }
    viewModel { DisplaySizeViewModelCreator()(this, it) as DisplaySizeViewModel }
}
