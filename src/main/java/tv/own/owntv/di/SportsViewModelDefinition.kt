/*
 * Builds a SportsViewModel from eight dependencies resolved out of the given Koin scope, creating
 * a new view model on each invoke while any sharing of those dependencies follows their scope
 * declarations.
 */
package tv.own.owntv.di

import androidx.lifecycle.ViewModel
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import tv.own.owntv.core.database.dao.SourceDao
import tv.own.owntv.core.reminder.ReminderManager
import tv.own.owntv.core.settings.SettingsRepository
import tv.own.owntv.core.sports.SportOnChannels
import tv.own.owntv.core.sports.SportsAlertsSetup
import tv.own.owntv.core.sports.SportsRepository
import tv.own.owntv.core.sports.WatchReader
import tv.own.owntv.features.sports.SportsPlayback
import tv.own.owntv.features.sports.SportsViewModel

class SportsViewModelDefinition : (Scope, ParametersHolder) -> ViewModel {
    override fun invoke(viewModelScope: Scope, parametersHolder: ParametersHolder): ViewModel {
        // Arguments are positional, so their order must follow SportsViewModel's constructor;
        // resolution runs top to bottom, and the first type lacking a definition makes get throw,
        // leaving the rest unresolved and no view model built.
        return SportsViewModel(
            viewModelScope.get<SettingsRepository>(),
            viewModelScope.get<SportsRepository>(),
            viewModelScope.get<WatchReader>(),
            viewModelScope.get<SportOnChannels>(),
            viewModelScope.get<SportsAlertsSetup>(),
            viewModelScope.get<ReminderManager>(),
            viewModelScope.get<SportsPlayback>(),
            viewModelScope.get<SourceDao>(),
        )
    }
}
