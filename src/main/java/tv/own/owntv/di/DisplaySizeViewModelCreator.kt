/*
 * Gives Koin a factory that builds DisplaySizeViewModel, whose only dependency, the
 * SettingsRepository, is looked up unqualified in the Scope passed to invoke.
 */
package tv.own.owntv.di

import androidx.lifecycle.ViewModel
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier
import org.koin.core.scope.Scope
import tv.own.owntv.core.settings.SettingsRepository
import tv.own.owntv.features.setup.DisplaySizeViewModel

internal class DisplaySizeViewModelCreator : Function2<Scope, ParametersHolder, ViewModel> {
    override fun invoke(
        scope: Scope,
        it: ParametersHolder,
    ): ViewModel = DisplaySizeViewModel(
        settings = scope.get<SettingsRepository>(null as Qualifier?, null as
            Function0<ParametersHolder>?),
    )
}
