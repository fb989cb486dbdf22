/*
 * Builds a SeriesViewModel from twenty-two dependencies resolved out of the Koin scope it
 * receives. The set matches the one MovieViewModelDefinition resolves, with SeriesDao in place of
 * MovieDao, plus SeriesRepository and SeriesSortOrderDao. invoke resolves them in the written
 * order and hands them to the constructor by name. A new view model results from every call. The
 * resolved dependencies may or may not be shared with the movie screen, depending on how each type
 * is declared in the scope.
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
import tv.own.owntv.core.database.dao.ProfileDao
import tv.own.owntv.core.database.dao.ProgressDao
import tv.own.owntv.core.database.dao.SeriesDao
import tv.own.owntv.core.database.dao.SeriesSortOrderDao
import tv.own.owntv.core.database.dao.SourceDao
import tv.own.owntv.core.download.DownloadManager
import tv.own.owntv.core.launcher.LauncherIntegrationRepository
import tv.own.owntv.core.metadata.MetadataRepository
import tv.own.owntv.core.player.ExternalPlayerLauncher
import tv.own.owntv.core.repository.SeriesRepository
import tv.own.owntv.core.settings.SettingsRepository
import tv.own.owntv.core.stalker.StreamUrlResolver
import tv.own.owntv.core.subtitles.SubtitleController
import tv.own.owntv.core.sync.CatalogPriority
import tv.own.owntv.features.series.SeriesViewModel
import tv.own.owntv.player.OwnTVPlayer

/**
 * The class has the two-argument form of Koin's Definition shape with ViewModel as the result, so
 * an instance can be supplied where such a definition function is taken.
 */
class SeriesViewModelDefinition : (Scope, ParametersHolder) -> ViewModel {
    /**
     * Resolution is eager and sequential: every dependency is looked up before the constructor
     * runs, and the first type with no definition in viewModelScope makes get throw, so the later
     * types are never resolved and no SeriesViewModel is built.
     */
    override fun invoke(viewModelScope: Scope, parametersHolder: ParametersHolder): ViewModel {
        // Passing by name means seriesRepository and seriesSortOrderDao can sit anywhere in this
        // list without being misbound, and a renamed constructor parameter fails compilation here
        // instead of silently shifting values.
        return SeriesViewModel(
            seriesDao = viewModelScope.get<SeriesDao>(),
            catalogPriority = viewModelScope.get<CatalogPriority>(),
            categoryDao = viewModelScope.get<CategoryDao>(),
            favoriteDao = viewModelScope.get<FavoriteDao>(),
            historyDao = viewModelScope.get<HistoryDao>(),
            userDataWriter = viewModelScope.get<UserDataWriter>(),
            progressDao = viewModelScope.get<ProgressDao>(),
            profileDao = viewModelScope.get<ProfileDao>(),
            sourceDao = viewModelScope.get<SourceDao>(),
            seriesRepository = viewModelScope.get<SeriesRepository>(),
            settingsRepository = viewModelScope.get<SettingsRepository>(),
            customizationStore = viewModelScope.get<CustomizationStore>(),
            ownTvPlayer = viewModelScope.get<OwnTVPlayer>(),
            downloadManager = viewModelScope.get<DownloadManager>(),
            launcherIntegrationRepository = viewModelScope.get<LauncherIntegrationRepository>(),
            contentOrderDao = viewModelScope.get<ContentOrderDao>(),
            customCategoryDao = viewModelScope.get<CustomCategoryDao>(),
            seriesSortOrderDao = viewModelScope.get<SeriesSortOrderDao>(),
            metadataRepository = viewModelScope.get<MetadataRepository>(),
            externalPlayerLauncher = viewModelScope.get<ExternalPlayerLauncher>(),
            streamUrlResolver = viewModelScope.get<StreamUrlResolver>(),
            subtitleController = viewModelScope.get<SubtitleController>(),
        )
    }
}
