package tv.own.owntv.di

import androidx.lifecycle.ViewModel
import tv.own.owntv.core.i18n.LocaleStore
import tv.own.owntv.features.settings.LanguageSettingsViewModel

/**
 * Koin ViewModel definition: builds [LanguageSettingsViewModel] from the [LocaleStore] in the scope.
 */
internal class LanguageSettingsViewModelDefinition : (org.koin.core.scope.Scope, org.koin.core.parameter.ParametersHolder) -> ViewModel {
    /**
     * Each call builds a fresh view model from the LocaleStore in the scope. The supplied
     * parameters are never read.
     */
    override fun invoke(scope: org.koin.core.scope.Scope, parameters: org.koin.core.parameter.ParametersHolder): ViewModel =
        LanguageSettingsViewModel(scope.get<LocaleStore>())
}
