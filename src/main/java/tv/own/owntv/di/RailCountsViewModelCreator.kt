/*
 * Builds RailCountsViewModel for Koin from ten dependencies resolved by type in the Scope given to
 * invoke: nine DAOs and the settings repository. No qualifier or parameters are passed, so each
 * comes from the default binding of its type.
 */
package tv.own.owntv.di

import androidx.lifecycle.ViewModel
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier
import org.koin.core.scope.Scope
import tv.own.owntv.core.database.dao.CategoryDao
import tv.own.owntv.core.database.dao.ChannelDao
import tv.own.owntv.core.database.dao.DownloadDao
import tv.own.owntv.core.database.dao.HistoryDao
import tv.own.owntv.core.database.dao.MovieDao
import tv.own.owntv.core.database.dao.ProfileDao
import tv.own.owntv.core.database.dao.ProgressDao
import tv.own.owntv.core.database.dao.SeriesDao
import tv.own.owntv.core.database.dao.SourceDao
import tv.own.owntv.core.settings.SettingsRepository
import tv.own.owntv.features.shell.RailCountsViewModel

internal class RailCountsViewModelCreator : Function2<Scope, ParametersHolder, ViewModel> {
    /**
     * The channelGroupDao argument is filled from the CategoryDao binding, so the ViewModel's
     * channel groups are served by whatever CategoryDao instance the module provides. Lookups run
     * in source order, and Koin throws on the first type with no definition, leaving the ViewModel
     * unbuilt.
     */
    override fun invoke(
        scope: Scope,
        it: ParametersHolder,
    ): ViewModel = RailCountsViewModel(
        channelDao = scope.get<ChannelDao>(null as Qualifier?, null as
            Function0<ParametersHolder>?),
        movieDao = scope.get<MovieDao>(null as Qualifier?, null as Function0<ParametersHolder>?),
        seriesDao = scope.get<SeriesDao>(null as Qualifier?, null as
            Function0<ParametersHolder>?),
        downloadDao = scope.get<DownloadDao>(null as Qualifier?, null as
            Function0<ParametersHolder>?),
        settings = scope.get<SettingsRepository>(null as Qualifier?, null as
            Function0<ParametersHolder>?),
        sourceDao = scope.get<SourceDao>(null as Qualifier?, null as Function0<ParametersHolder>?),
        historyDao = scope.get<HistoryDao>(null as Qualifier?, null as Function0<ParametersHolder>?),
        progressDao = scope.get<ProgressDao>(null as Qualifier?, null as Function0<ParametersHolder>?),
        profileDao = scope.get<ProfileDao>(null as Qualifier?, null as Function0<ParametersHolder>?),
        channelGroupDao = scope.get<CategoryDao>(null as Qualifier?, null as
            Function0<ParametersHolder>?),
    )
}
