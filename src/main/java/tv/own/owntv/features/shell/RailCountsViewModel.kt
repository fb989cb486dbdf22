package tv.own.owntv.features.shell

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.transformLatest
import tv.own.owntv.core.database.dao.CategoryDao
import tv.own.owntv.core.database.dao.ChannelDao
import tv.own.owntv.core.database.dao.DownloadDao
import tv.own.owntv.core.database.dao.HistoryDao
import tv.own.owntv.core.database.dao.MovieDao
import tv.own.owntv.core.database.dao.ProfileDao
import tv.own.owntv.core.database.dao.ProgressDao
import tv.own.owntv.core.database.dao.SeriesDao
import tv.own.owntv.core.database.dao.SourceDao
import tv.own.owntv.core.model.MediaType
import tv.own.owntv.core.nav.MainSection
import tv.own.owntv.core.repository.ActiveProfileSources
import tv.own.owntv.core.repository.activeProfileSources
import tv.own.owntv.core.settings.SettingsRepository

/** The numbers and detail lines the rail shows beside its sections, for the active profile. */
@OptIn(ExperimentalCoroutinesApi::class)
class RailCountsViewModel(
    channelDao: ChannelDao,
    movieDao: MovieDao,
    seriesDao: SeriesDao,
    downloadDao: DownloadDao,
    settings: SettingsRepository,
    sourceDao: SourceDao,
    historyDao: HistoryDao,
    progressDao: ProgressDao,
    profileDao: ProfileDao,
    channelGroupDao: CategoryDao,
) : ViewModel() {
    /** Channels, movies and series of the profile's sources, and its downloads, by rail section. */
    val counts: StateFlow<Map<MainSection, Int>> = activeProfileSources(settings, sourceDao)
        .transformLatest { SourceCountsTransform(channelDao, movieDao, seriesDao, downloadDao)(this, it) }
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyMap())

    /** Last channel, movie and episode to resume, and running downloads. */
    val details: StateFlow<RailDetails> = settings.activeProfileId
        .transformLatest {
            ProfileRailsTransform(historyDao, downloadDao, channelDao, profileDao, channelGroupDao, movieDao, progressDao, seriesDao)(this, it)
        }
        .stateIn(viewModelScope, SharingStarted.Eagerly, RailDetails())

    companion object {
        /** The ids of the sources that carry [type]; episodes come with their series. */
        fun idsFor(sources: ActiveProfileSources, type: MediaType): List<Long> = when (type) {
            MediaType.LIVE -> sources.liveSourceIds
            MediaType.MOVIE -> sources.movieSourceIds
            MediaType.SERIES, MediaType.EPISODE -> sources.seriesSourceIds
        }
    }
}
