/*
 * Builds a MovieViewModel by pulling each of its twenty collaborators out of the Koin scope it is
 * handed, so the view model itself never looks anything up. Control enters through invoke, which
 * resolves the dependencies in the written order and passes them by name to the constructor.
 * Nothing is kept between calls, so each invocation yields a new MovieViewModel. Whether the
 * resolved objects are fresh or shared depends on how each type is declared in the scope.
 */
package tv.own.owntv.di

import androidx.lifecycle.ViewModel
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import tv.own.owntv.core.backup.UserDataWriter
import tv.own.owntv.core.customize.CustomizationStore
import tv.own.owntv.core.database.dao.CategoryDao
import tv.own.owntv.core.database.dao.ContentOrderDao
import tv.own.owntv.core.database.dao.CustomCategoryDao
import tv.own.owntv.core.database.dao.FavoriteDao
import tv.own.owntv.core.database.dao.HistoryDao
import tv.own.owntv.core.database.dao.MovieDao
import tv.own.owntv.core.database.dao.ProfileDao
import tv.own.owntv.core.database.dao.ProgressDao
import tv.own.owntv.core.database.dao.SourceDao
import tv.own.owntv.core.download.DownloadManager
import tv.own.owntv.core.launcher.LauncherIntegrationRepository
import tv.own.owntv.core.metadata.MetadataRepository
import tv.own.owntv.core.player.ExternalPlayerLauncher
import tv.own.owntv.core.settings.SettingsRepository
import tv.own.owntv.core.stalker.StreamUrlResolver
import tv.own.owntv.core.subtitles.SubtitleController
import tv.own.owntv.core.sync.CatalogPriority
import tv.own.owntv.features.movies.MovieViewModel
import tv.own.owntv.player.OwnTVPlayer

/**
 * Implementing the plain function type (Scope, ParametersHolder) -> ViewModel gives an instance
 * the same shape as Koin's Definition type, Scope.(ParametersHolder) -> T, with ViewModel as T,
 * because Kotlin treats a receiver function type and its two-argument form as interchangeable.
 */
class MovieViewModelDefinition : (Scope, ParametersHolder) -> ViewModel {
    /**
     * Each get<T>() looks T up in viewModelScope and throws if nothing is declared for it;
     * arguments are evaluated top to bottom, so a failure stops resolution at that type and no
     * MovieViewModel is created.
     */
    override fun invoke(viewModelScope: Scope, parametersHolder: ParametersHolder): ViewModel {
        // Named arguments bind each value to its parameter whatever the order, so a new
        // constructor parameter only needs one matching line here, and the trailing comma lets a
        // line be appended without editing the one before it.
        return MovieViewModel(
            movieDao = viewModelScope.get<MovieDao>(),
            catalogPriority = viewModelScope.get<CatalogPriority>(),
            categoryDao = viewModelScope.get<CategoryDao>(),
            favoriteDao = viewModelScope.get<FavoriteDao>(),
            historyDao = viewModelScope.get<HistoryDao>(),
            userDataWriter = viewModelScope.get<UserDataWriter>(),
            progressDao = viewModelScope.get<ProgressDao>(),
            profileDao = viewModelScope.get<ProfileDao>(),
            sourceDao = viewModelScope.get<SourceDao>(),
            settingsRepository = viewModelScope.get<SettingsRepository>(),
            customizationStore = viewModelScope.get<CustomizationStore>(),
            ownTvPlayer = viewModelScope.get<OwnTVPlayer>(),
            downloadManager = viewModelScope.get<DownloadManager>(),
            launcherIntegrationRepository = viewModelScope.get<LauncherIntegrationRepository>(),
            contentOrderDao = viewModelScope.get<ContentOrderDao>(),
            customCategoryDao = viewModelScope.get<CustomCategoryDao>(),
            metadataRepository = viewModelScope.get<MetadataRepository>(),
            externalPlayerLauncher = viewModelScope.get<ExternalPlayerLauncher>(),
            streamUrlResolver = viewModelScope.get<StreamUrlResolver>(),
            subtitleController = viewModelScope.get<SubtitleController>(),
        )
    }
}
