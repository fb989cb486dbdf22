/*
 * Gives Koin a factory for the downloads screen's ViewModel. The class is itself a function from a
 * scope and a parameter holder to a ViewModel, so an instance can stand in as a definition lambda.
 * Each call resolves fourteen collaborators from the scope and passes them to the
 * DownloadsViewModel constructor.
 */
package tv.own.owntv.di

import android.content.Context
import androidx.lifecycle.ViewModel
import tv.own.owntv.core.customize.CustomizationStore
import tv.own.owntv.core.database.dao.CategoryDao
import tv.own.owntv.core.database.dao.DownloadDao
import tv.own.owntv.core.database.dao.MovieDao
import tv.own.owntv.core.database.dao.ProfileDao
import tv.own.owntv.core.database.dao.SeriesDao
import tv.own.owntv.core.download.DownloadActivityTracker
import tv.own.owntv.core.download.DownloadManager
import tv.own.owntv.core.metadata.MetadataRepository
import tv.own.owntv.core.player.ExternalPlayerLauncher
import tv.own.owntv.core.settings.SettingsRepository
import tv.own.owntv.core.subtitles.SubtitleController
import tv.own.owntv.features.downloads.DownloadsViewModel
import tv.own.owntv.player.OwnTVPlayer

/**
 * Koin ViewModel definition: builds [DownloadsViewModel] from its dependencies in the scope.
 */
internal class DownloadsViewModelDefinition : (org.koin.core.scope.Scope, org.koin.core.parameter.ParametersHolder) -> ViewModel {
    /**
     * Arguments are positional, so their order must follow the DownloadsViewModel constructor. The
     * parameters holder is never read, so values supplied at injection time never reach the
     * ViewModel. Any scope.get whose type has no definition throws, and the ViewModel is not
     * built.
     */
    override fun invoke(scope: org.koin.core.scope.Scope, parameters: org.koin.core.parameter.ParametersHolder): ViewModel =
        DownloadsViewModel(
            scope.get<Context>(),
            scope.get<DownloadDao>(),
            scope.get<MovieDao>(),
            scope.get<SeriesDao>(),
            scope.get<CategoryDao>(),
            scope.get<ProfileDao>(),
            scope.get<CustomizationStore>(),
            scope.get<SettingsRepository>(),
            scope.get<DownloadManager>(),
            scope.get<OwnTVPlayer>(),
            scope.get<ExternalPlayerLauncher>(),
            scope.get<SubtitleController>(),
            scope.get<MetadataRepository>(),
            scope.get<DownloadActivityTracker>(),
        )
}
