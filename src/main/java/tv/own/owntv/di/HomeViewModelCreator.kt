/*
 * Assembles a HomeViewModel from fifteen dependencies resolved in a Koin scope. These are a
 * home-feed reader, ten DAOs covering movies, series, channels, categories, sources, profiles,
 * history, progress, trending and favorites, and the settings repository. The list also includes
 * the metadata repository, the hero preview engine and the user-data writer.
 */
package tv.own.owntv.di

import androidx.lifecycle.ViewModel
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import tv.own.owntv.core.backup.UserDataWriter
import tv.own.owntv.core.database.dao.CategoryDao
import tv.own.owntv.core.database.dao.ChannelDao
import tv.own.owntv.core.database.dao.FavoriteDao
import tv.own.owntv.core.database.dao.HistoryDao
import tv.own.owntv.core.database.dao.MovieDao
import tv.own.owntv.core.database.dao.ProfileDao
import tv.own.owntv.core.database.dao.ProgressDao
import tv.own.owntv.core.database.dao.SeriesDao
import tv.own.owntv.core.database.dao.SourceDao
import tv.own.owntv.core.database.dao.TrendingDao
import tv.own.owntv.core.home.HomeFeedReader
import tv.own.owntv.core.metadata.MetadataRepository
import tv.own.owntv.core.settings.SettingsRepository
import tv.own.owntv.features.home.HomeViewModel
import tv.own.owntv.player.HeroPreviewEngine

/** Koin factory that builds a [HomeViewModel] from dependencies resolved in the scope. */
class HomeViewModelCreator : Function2<Scope, ParametersHolder, ViewModel> {
    /**
     * Each call constructs a new view model. Kotlin evaluates the get calls left to right in
     * argument order, starting with HomeFeedReader and ending with UserDataWriter. If a type lacks
     * an unqualified definition, the first such type in this list is the one whose lookup throws,
     * and construction stops there.
     */
    override fun invoke(scope: Scope, params: ParametersHolder): ViewModel  = HomeViewModel(scope.get<HomeFeedReader>(qualifier = null, parameters = null), scope.get<MovieDao>(qualifier = null, parameters = null), scope.get<SeriesDao>(qualifier = null, parameters = null), scope.get<ChannelDao>(qualifier = null, parameters = null), scope.get<CategoryDao>(qualifier = null, parameters = null), scope.get<SourceDao>(qualifier = null, parameters = null), scope.get<SettingsRepository>(qualifier = null, parameters = null), scope.get<ProfileDao>(qualifier = null, parameters = null), scope.get<HeroPreviewEngine>(qualifier = null, parameters = null), scope.get<HistoryDao>(qualifier = null, parameters = null), scope.get<ProgressDao>(qualifier = null, parameters = null), scope.get<MetadataRepository>(qualifier = null, parameters = null), scope.get<TrendingDao>(qualifier = null, parameters = null), scope.get<FavoriteDao>(qualifier = null, parameters = null), scope.get<UserDataWriter>(qualifier = null, parameters = null))
}
