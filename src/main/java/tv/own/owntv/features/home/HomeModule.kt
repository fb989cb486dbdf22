/*
 * Registers with Koin the home feed reader as one shared instance and two ViewModel definitions,
 * each built by a factory from the scope and parameters.
 */
package tv.own.owntv.features.home

import org.koin.core.module.dsl.viewModel
import org.koin.dsl.module
import tv.own.owntv.core.home.HomeFeedReader
import tv.own.owntv.di.HomeFeedReaderFactory
import tv.own.owntv.di.HomeSettingsViewModelDefinition
import tv.own.owntv.di.HomeViewModelCreator
import tv.own.owntv.features.settings.HomeSettingsViewModel

/** The Home section's reader and ViewModels. */
val homeModule = module {
    single<HomeFeedReader>(definition = HomeFeedReaderFactory())
    // The factory's result is cast, so a wrong type fails at creation.
    viewModel { HomeViewModelCreator()(this, it) as HomeViewModel }
    viewModel { HomeSettingsViewModelDefinition()(this, it) as HomeSettingsViewModel }
}
