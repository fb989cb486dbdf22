/*
 * Gives Koin a function-typed factory for the recordings screen's ViewModel, resolving five
 * collaborators from the scope on every call.
 */
package tv.own.owntv.di

import android.content.Context
import androidx.lifecycle.ViewModel
import tv.own.owntv.core.player.ExternalPlayerLauncher
import tv.own.owntv.core.recording.RecordingManager
import tv.own.owntv.core.settings.SettingsRepository
import tv.own.owntv.features.recordings.RecordingsViewModel
import tv.own.owntv.player.OwnTVPlayer

/** Koin ViewModel definition: builds [RecordingsViewModel] from its dependencies in the scope. */
internal class RecordingsViewModelDefinition : (org.koin.core.scope.Scope, org.koin.core.parameter.ParametersHolder) -> ViewModel {
    /**
     * Arguments are passed by position in constructor order. The parameters holder is unused, and
     * scope.get throws for any of these types that lacks a definition.
     */
    override fun invoke(scope: org.koin.core.scope.Scope, parameters: org.koin.core.parameter.ParametersHolder): ViewModel =
        RecordingsViewModel(
            scope.get<Context>(),
            scope.get<SettingsRepository>(),
            scope.get<RecordingManager>(),
            scope.get<OwnTVPlayer>(),
            scope.get<ExternalPlayerLauncher>(),
        )
}
