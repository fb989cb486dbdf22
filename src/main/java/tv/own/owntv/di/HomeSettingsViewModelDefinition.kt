/*
 * Gives Koin a function-typed factory that builds the home settings ViewModel, resolving its five
 * collaborators from the scope on each call.
 */
package tv.own.owntv.di

import androidx.lifecycle.ViewModel
import tv.own.owntv.core.database.dao.SourceDao
import tv.own.owntv.core.database.dao.TrendingDao
import tv.own.owntv.core.settings.SettingsRepository
import tv.own.owntv.core.sync.TrendingActivityTracker
import tv.own.owntv.core.sync.work.CatalogSyncScheduler
import tv.own.owntv.features.settings.HomeSettingsViewModel

/**
 * Koin ViewModel definition: builds [HomeSettingsViewModel] from its dependencies in the scope.
 */
internal class HomeSettingsViewModelDefinition : (org.koin.core.scope.Scope, org.koin.core.parameter.ParametersHolder) -> ViewModel {
    /**
     * Arguments follow the constructor's parameter order by position. The parameters holder is
     * ignored, and a missing definition for any of the five types makes scope.get throw.
     */
    override fun invoke(scope: org.koin.core.scope.Scope, parameters: org.koin.core.parameter.ParametersHolder): ViewModel =
        HomeSettingsViewModel(
            scope.get<SettingsRepository>(),
            scope.get<SourceDao>(),
            scope.get<TrendingDao>(),
            scope.get<TrendingActivityTracker>(),
            scope.get<CatalogSyncScheduler>(),
        )
}
