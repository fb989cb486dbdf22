/*
 * Gives Koin a factory for MoreCountsViewModel, which receives twelve dependencies resolved from
 * the Scope passed to invoke. They span the DAOs for channels, movies, series, history, progress,
 * content ordering and sources, plus the user data writer, guide reader, customization store,
 * settings and local sync manager. Each is looked up by type alone, with no qualifier and no
 * parameters, so the ViewModel gets the unqualified binding of each type.
 */
package tv.own.owntv.di

import androidx.lifecycle.ViewModel
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier
import org.koin.core.scope.Scope
import tv.own.owntv.core.backup.UserDataWriter
import tv.own.owntv.core.customize.CustomizationStore
import tv.own.owntv.core.database.dao.ChannelDao
import tv.own.owntv.core.database.dao.ContentOrderDao
import tv.own.owntv.core.database.dao.HistoryDao
import tv.own.owntv.core.database.dao.MovieDao
import tv.own.owntv.core.database.dao.ProgressDao
import tv.own.owntv.core.database.dao.SeriesDao
import tv.own.owntv.core.database.dao.SourceDao
import tv.own.owntv.core.live.GuideReader
import tv.own.owntv.core.settings.SettingsRepository
import tv.own.owntv.core.sync.local.LocalSyncManager
import tv.own.owntv.features.more.MoreCountsViewModel

internal class MoreCountsViewModelCreator : Function2<Scope, ParametersHolder, ViewModel> {
    /**
     * Every call to invoke repeats all twelve lookups; whether the ViewModel shares instances with
     * other consumers depends on how each type is declared in the module, not on this code. The
     * ContentOrderDao binding is passed in as orderDao.
     */
    override fun invoke(
        scope: Scope,
        it: ParametersHolder,
    ): ViewModel = MoreCountsViewModel(
        channelDao = scope.get<ChannelDao>(null as Qualifier?, null as
            Function0<ParametersHolder>?),
        movieDao = scope.get<MovieDao>(null as Qualifier?, null as Function0<ParametersHolder>?),
        seriesDao = scope.get<SeriesDao>(null as Qualifier?, null as
            Function0<ParametersHolder>?),
        historyDao = scope.get<HistoryDao>(null as Qualifier?, null as Function0<ParametersHolder>?),
        progressDao = scope.get<ProgressDao>(null as Qualifier?, null as Function0<ParametersHolder>?),
        orderDao = scope.get<ContentOrderDao>(null as Qualifier?, null as Function0<ParametersHolder>?),
        userDataWriter = scope.get<UserDataWriter>(null as Qualifier?, null as
            Function0<ParametersHolder>?),
        guide = scope.get<GuideReader>(null as Qualifier?, null as Function0<ParametersHolder>?),
        customizationStore = scope.get<CustomizationStore>(null as Qualifier?, null
                as Function0<ParametersHolder>?),
        settings = scope.get<SettingsRepository>(null as Qualifier?, null as
            Function0<ParametersHolder>?),
        sourceDao = scope.get<SourceDao>(null as Qualifier?, null as Function0<ParametersHolder>?),
        localSyncManager = scope.get<LocalSyncManager>(null as Qualifier?, null as
            Function0<ParametersHolder>?),
    )
}
