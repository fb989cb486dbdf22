/*
 * Registers SettingsViewModel by constructor injection, and builds LanguageSettingsViewModel
 * through its definition object with a cast to that type.
 */
package tv.own.owntv.features.settings

import org.koin.core.module.dsl.viewModel
import org.koin.core.module.dsl.viewModelOf
import org.koin.dsl.module
import tv.own.owntv.di.LanguageSettingsViewModelDefinition

/** The settings screens' view models. */
val settingsModule = module {
    viewModelOf(::SettingsViewModel)
    viewModel { LanguageSettingsViewModelDefinition()(this, it) as LanguageSettingsViewModel }
}
