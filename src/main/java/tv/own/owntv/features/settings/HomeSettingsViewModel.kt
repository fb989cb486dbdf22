/*
 * Backs the Home settings page for the active profile. The config follows the profile id through
 * flatMapLatest, so changing profile swaps the stream it reads. Every row, trending and hero
 * change goes through update, which gets the current profile id and hands a transform to the
 * repository rather than a finished config. Trending availability is rebuilt whenever the active
 * profile's sources change, by combining the metadata mode, the running build and the stored
 * trending items. Each StateFlow starts eagerly with a default until real values arrive.
 */
package tv.own.owntv.features.settings

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import tv.own.owntv.core.database.dao.SourceDao
import tv.own.owntv.core.database.dao.TrendingDao
import tv.own.owntv.core.model.HeroKind
import tv.own.owntv.core.model.HomeConfig
import tv.own.owntv.core.model.HomeLiveRowMode
import tv.own.owntv.core.model.HomeRow
import tv.own.owntv.core.model.HomeTrendingStyle
import tv.own.owntv.core.model.mergeOrder
import tv.own.owntv.core.repository.activeProfileSources
import tv.own.owntv.core.settings.SettingsRepository
import tv.own.owntv.core.sync.TrendingActivityTracker
import tv.own.owntv.core.sync.work.CatalogSyncScheduler
import tv.own.owntv.core.trending.TrendingAvailability

/** The Home settings page: the active profile's home rows, hero sources, trending style and where trending stands. */
@OptIn(ExperimentalCoroutinesApi::class)
class HomeSettingsViewModel(
    private val settings: SettingsRepository,
    private val sourceDao: SourceDao,
    private val trendingDao: TrendingDao,
    private val trendingActivity: TrendingActivityTracker,
    @Suppress("UNUSED_PARAMETER") catalogSync: CatalogSyncScheduler,
) : ViewModel() {
    /**
     * flatMapLatest drops the previous profile's config stream; HomeConfig() is shown until the
     * first stored value comes.
     */
    val config: StateFlow<HomeConfig> = settings.activeProfileId
        .flatMapLatest { settings.homeConfig(it) }
        .stateIn(viewModelScope, SharingStarted.Eagerly, HomeConfig())

    /**
     * Starts as true until the repository emits.
     */
    val heroPreviewEnabled: StateFlow<Boolean> =
        settings.heroPreviewEnabled.stateIn(viewModelScope, SharingStarted.Eagerly, true)

    /**
     * Metadata off first, then no movie or series source, a build running, the published list; otherwise the row
     * waits for the next refresh.
     */
    val trendingAvailability: StateFlow<TrendingAvailability> = activeProfileSources(settings, sourceDao)
        .flatMapLatest { active ->
            val vodSources = (active.movieSourceIds + active.seriesSourceIds).distinct()
            // combine waits until all three flows have emitted once; vodSources is fixed for this
            // set of active sources.
            combine(settings.metadataMode, trendingActivity.build, trendingDao.observeAll()) { mode, build, items ->
                when {
                    // The order of the cases decides the result: metadata turned off wins even
                    // while a build runs or items exist.
                    !mode.enrich -> TrendingAvailability.MetadataDisabled
                    vodSources.isEmpty() -> TrendingAvailability.NoVodScope
                    build != null -> TrendingAvailability.Building
                    // The count is the number of distinct ranks, so items with ranks 1, 1 and 2
                    // give Showing(2).
                    items.isNotEmpty() -> TrendingAvailability.Showing(items.map { it.trendingRank }.distinct().size)
                    else -> TrendingAvailability.WaitingForSync
                }
            }
        }
        .stateIn(viewModelScope, SharingStarted.Eagerly, TrendingAvailability.WaitingForSync)

    /**
     * The profile id is read when the launch runs, and the change is sent as a transform of the
     * config.
     */
    private fun update(transform: (HomeConfig) -> HomeConfig) {
        viewModelScope.launch { settings.updateHomeConfig(settings.activeProfileId.first(), transform) }
    }

    fun setRowHidden(row: HomeRow, hidden: Boolean) = update { c -> c.copy(hidden = if (hidden) c.hidden + row else c.hidden - row) }

    fun setTrendingStyle(style: HomeTrendingStyle) = update { it.copy(trendingStyle = style) }

    /**
     * Only the recent and favourite channel rows carry a live mode; for any other row the config
     * comes back unchanged.
     */
    fun setLiveRowMode(row: HomeRow, mode: HomeLiveRowMode) = update { c ->
        when (row) {
            HomeRow.RECENT_CHANNELS -> c.copy(recentLiveMode = mode)
            HomeRow.FAVORITE_CHANNELS -> c.copy(favoriteLiveMode = mode)
            else -> c
        }
    }

    /** Moves [row] one place up or down among the rows the page lists; at either end nothing moves. */
    fun move(row: HomeRow, up: Boolean) = update { c ->
        val listed = c.settingsRows
        // The neighbour is taken from the rows the page lists. Moving up from index 0 asks for
        // getOrNull(-1), which is null, so the config stays the same.
        val neighbour = listed.getOrNull(listed.indexOf(row) + if (up) -1 else 1) ?: return@update c
        // Swaps happen in the full merged order, so rows that the page does not list keep their
        // own places.
        val order = mergeOrder(c.order).toMutableList()
        val a = order.indexOf(row)
        val b = order.indexOf(neighbour)
        if (a < 0 || b < 0) return@update c
        // Example: order [A, X, B] with listed [A, B]; moving B up swaps A and B, giving [B, X,
        // A], and X stays where it was.
        order[a] = neighbour
        order[b] = row
        c.copy(order = order)
    }

    fun setHeroInclude(kind: HeroKind, include: Boolean) = update { c ->
        when (kind) {
            HeroKind.LIVE -> c.copy(heroIncludeLive = include)
            HeroKind.MOVIES -> c.copy(heroIncludeMovies = include)
            HeroKind.SERIES -> c.copy(heroIncludeSeries = include)
        }
    }

    /**
     * This goes straight to the settings repository, not through update, so it is not part of the
     * profile's HomeConfig.
     */
    fun setHeroPreviewEnabled(enabled: Boolean) {
        viewModelScope.launch { settings.setHeroPreviewEnabled(enabled) }
    }
}
