package tv.own.owntv.features.search

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.FlowPreview
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.mapLatest
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import tv.own.owntv.core.content.ProgrammeSearchResult
import tv.own.owntv.core.content.SearchReader
import tv.own.owntv.core.database.dao.CategoryDao
import tv.own.owntv.core.database.dao.ChannelSearchResult
import tv.own.owntv.core.database.dao.ProfileDao
import tv.own.owntv.core.database.dao.SourceDao
import tv.own.owntv.core.database.entity.MovieEntity
import tv.own.owntv.core.database.entity.SeriesEntity
import tv.own.owntv.core.metadata.MetadataRepository
import tv.own.owntv.core.repository.activeProfileSources
import tv.own.owntv.core.settings.SettingsRepository

/**
 * The global search: what the typed query finds in the active profile's playlists (channels,
 * programmes on now and later, movies, series, as [SearchReader] filters them), with the cached
 * posters of the movies and series found, and the recent searches.
 */
@OptIn(FlowPreview::class, ExperimentalCoroutinesApi::class)
class SearchViewModel(
    @Suppress("unused") private val profileDao: ProfileDao,
    sourceDao: SourceDao,
    @Suppress("unused") private val categoryDao: CategoryDao,
    private val settings: SettingsRepository,
    private val reader: SearchReader,
    private val metadata: MetadataRepository,
) : ViewModel() {
    /** What [query] found; empty for a blank query. */
    data class Results(
        val query: String = "",
        val channels: List<ChannelSearchResult> = emptyList(),
        val programmes: List<ProgrammeSearchResult> = emptyList(),
        val movies: List<MovieEntity> = emptyList(),
        val series: List<SeriesEntity> = emptyList(),
        val posters: Map<Long, String> = emptyMap(),
        val seriesPosters: Map<Long, String> = emptyMap(),
    ) {
        val count: Int get() = channels.size + programmes.size + movies.size + series.size
    }

    private val _query = MutableStateFlow("")
    val query: StateFlow<String> = _query.asStateFlow()

    val recentSearches: StateFlow<List<String>> =
        settings.recentSearches.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    /** Searched again when typing pauses for [DEBOUNCE_MS] or the profile's sources change. */
    val results: StateFlow<Results> =
        combine(_query.debounce(DEBOUNCE_MS).distinctUntilChanged(), activeProfileSources(settings, sourceDao)) { q, s -> q.trim() to s }
            .mapLatest { (q, s) ->
                if (q.isEmpty()) return@mapLatest Results()
                val movies = reader.movies(q, s.movieSourceIds, LIMIT)
                val series = reader.series(q, s.seriesSourceIds, LIMIT)
                Results(
                    query = q,
                    channels = reader.channels(q, s.liveSourceIds, CHANNEL_LIMIT),
                    programmes = reader.programmes(q, s.liveSourceIds, LIMIT),
                    movies = movies,
                    series = series,
                    posters = runCatching { metadata.cachedMoviePosters(movies) }.getOrElse { emptyMap() },
                    seriesPosters = runCatching { metadata.cachedSeriesPosters(series) }.getOrElse { emptyMap() },
                )
            }
            .stateIn(viewModelScope, SharingStarted.Eagerly, Results())

    fun setQuery(text: String) {
        _query.value = text
    }

    /** Keeps the current query among the recent searches (when a result is chosen). */
    fun rememberQuery() {
        val q = _query.value
        viewModelScope.launch { settings.addRecentSearch(q) }
    }

    fun clearRecentSearches() {
        viewModelScope.launch { settings.clearRecentSearches() }
    }

    companion object {
        const val DEBOUNCE_MS = 300L
        const val LIMIT = 40
        const val CHANNEL_LIMIT = 500

        /** Channel rows shown before the one that stands for all of them. */
        const val CHANNELS_SHOWN = 6
    }
}
