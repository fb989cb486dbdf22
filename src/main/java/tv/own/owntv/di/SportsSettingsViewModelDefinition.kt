package tv.own.owntv.di

import androidx.lifecycle.ViewModel
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import tv.own.owntv.core.database.dao.SourceDao
import tv.own.owntv.core.settings.SettingsRepository
import tv.own.owntv.core.sports.SportsActivityTracker
import tv.own.owntv.core.sports.SportsAlertsSetup
import tv.own.owntv.core.sports.SportsRepository
import tv.own.owntv.core.sports.SportsSource
import tv.own.owntv.features.sports.SportsSettingsViewModel

class SportsSettingsViewModelDefinition : (Scope, ParametersHolder) -> ViewModel {
    override fun invoke(viewModelScope: Scope, parametersHolder: ParametersHolder): ViewModel {
        // Resolves six dependencies from viewModelScope on each call. A missing definition makes
        // get throw before SportsSettingsViewModel exists. SportsViewModel also takes
        // SportsRepository and SourceDao, and whether they are shared depends on how they are
        // declared.
        return SportsSettingsViewModel(
            viewModelScope.get<SettingsRepository>(),
            viewModelScope.get<SportsSource>(),
            viewModelScope.get<SportsRepository>(),
            viewModelScope.get<SportsActivityTracker>(),
            viewModelScope.get<SourceDao>(),
            viewModelScope.get<SportsAlertsSetup>(),
        )
    }
}
