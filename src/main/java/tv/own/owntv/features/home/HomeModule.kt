package tv.own.owntv.features.home

import org.koin.core.module.dsl.viewModel
import org.koin.dsl.module
import tv.own.owntv.di.HomeSettingsViewModelDefinition
import tv.own.owntv.features.settings.HomeSettingsViewModel

/** The Home section's ViewModels. */
val homeModule = module {
    viewModel { HomeSettingsViewModelDefinition()(this, it) as HomeSettingsViewModel }
}
