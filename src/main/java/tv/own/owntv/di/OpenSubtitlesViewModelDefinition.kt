package tv.own.owntv.di

import androidx.lifecycle.ViewModel
import tv.own.owntv.core.settings.SettingsRepository
import tv.own.owntv.core.subtitles.OpenSubtitlesAccountManager
import tv.own.owntv.features.settings.OpenSubtitlesViewModel

/**
 * Koin ViewModel definition: builds [OpenSubtitlesViewModel] from the settings repository and
 * the OpenSubtitles account manager in the scope.
 */
internal class OpenSubtitlesViewModelDefinition : (org.koin.core.scope.Scope, org.koin.core.parameter.ParametersHolder) -> ViewModel {
    /**
     * The order follows the constructor: settings repository first, then the account manager. If
     * either type has no definition in the scope, resolution throws.
     */
    override fun invoke(scope: org.koin.core.scope.Scope, parameters: org.koin.core.parameter.ParametersHolder): ViewModel =
        OpenSubtitlesViewModel(
            scope.get<SettingsRepository>(),
            scope.get<OpenSubtitlesAccountManager>(),
        )
}
