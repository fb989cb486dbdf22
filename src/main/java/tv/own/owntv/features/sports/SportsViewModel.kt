/*
 * Builds every sports screen state from the repository, the active profile's sports config, its
 * playlists and reminders, and turns user actions into config updates. Hub data flows from the
 * board, config, on-now map, playlist flag and rebuild state into one combined value, and reminder
 * keys are added last. The match and league pages are driven by two mutable keys through
 * transformLatest, so changing a key cancels the previous page's work. Actions launch coroutines
 * that rewrite the active profile's config through settings.updateSportsConfig, and the new config
 * then flows back through config into every screen. liveSources is collected eagerly because
 * channelsFound reads its current value synchronously.
 */
package tv.own.owntv.features.sports

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.transformLatest
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import tv.own.owntv.core.database.dao.SourceDao
import tv.own.owntv.core.database.entity.ChannelEntity
import tv.own.owntv.core.reminder.ReminderManager
import tv.own.owntv.core.repository.activeProfileSources
import tv.own.owntv.core.settings.SettingsRepository
import tv.own.owntv.core.sports.Demand
import tv.own.owntv.core.sports.RememberedChannel
import tv.own.owntv.core.sports.FollowedTeam
import tv.own.owntv.core.sports.GuideSport
import tv.own.owntv.core.sports.GuideSportItem
import tv.own.owntv.core.sports.SportOnChannels
import tv.own.owntv.core.sports.SportsAlertsSetup
import tv.own.owntv.core.sports.SportsBoard
import tv.own.owntv.core.sports.SportsCatalog
import tv.own.owntv.core.sports.SportsConfig
import tv.own.owntv.core.sports.SportsMemory
import tv.own.owntv.core.sports.SportsRepository
import tv.own.owntv.core.sports.WatchFilter
import tv.own.owntv.core.sports.WatchList
import tv.own.owntv.core.sports.WatchOption
import tv.own.owntv.core.sports.WatchReader
import tv.own.owntv.core.sports.model.Match
import tv.own.owntv.core.sports.model.Sport

/**
 * View-model of the sports guide. The constructor says what it is allowed to use.
 */
@OptIn(ExperimentalCoroutinesApi::class)
class SportsViewModel(
        private val settings: SettingsRepository,
        internal val repository: SportsRepository,
        internal val watchReader: WatchReader,
        internal val onChannels: SportOnChannels,
        private val alerts: SportsAlertsSetup,
        internal val reminders: ReminderManager,
        private val playback: SportsPlayback,
        sourceDao: SourceDao,
) : ViewModel() {

        /** The active profile's sports settings. */
        internal val config: Flow<SportsConfig> =
                settings.activeSportsConfig.distinctUntilChanged()

        /**
         * Hub board, read by both onNow and hub.
         */
        private val board: Flow<SportsBoard> = repository.observe(Demand.Hub)

        /** The active profile's playlists, as id/name pairs. */
        internal val playlists: Flow<List<Pair<Long, String>>> =
                SportsViewModelSourcesFlow(activeProfileSources(settings, sourceDao))
                        .distinctUntilChanged()
        /**
         * Kept distinct so the flows combined downstream rerun only when the playlist state
         * actually changes, not on every playlist emission.
         */
        internal val hasPlaylist: Flow<Boolean> = SportsViewModelNonEmptyFlow(playlists).distinctUntilChanged()
        /**
         * Started eagerly so channelsFound can read .value before any screen collects; until
         * playlists first emit, the value is an empty list.
         */
        private val liveSources: StateFlow<List<Long>> =
                flow<List<Long>> { playlists.collect(SportsViewModelIdsCollector(this)) }
                        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

        /** What is on the playlist's channels now, built off the main thread. */
        private val onNow: Flow<Map<GuideSport, List<GuideSportItem>>> =
                combine(board, hasPlaylist, ::onNowLive)
                        .distinctUntilChanged()
                        .transformLatest { ChannelsTransform(this@SportsViewModel).transform(this, it) }
                        .flowOn(Dispatchers.Default)
                        .onStart { OnNowEmitter().invoke(this) }

        /**
         * Seeded with one timestamp, taken when the view model is built, which is handed to
         * ReminderTransform.
         */
        private val reminderKeys: Flow<Set<String>> =
                flowOf(System.currentTimeMillis())
                        .transformLatest { ReminderTransform(this@SportsViewModel).transform(this, it) }

        /** Everything the hub shows, in one value. */
        val hub: StateFlow<SportsHubState> =
                combine(
                                board,
                                config,
                                onNow,
                                hasPlaylist,
                                repository.rebuild,
                                ::hubState,
                        ).combine(
                                reminderKeys,
                        ) { state, reminded ->
                                state.copy(reminders = reminded)
                        }
                        .stateIn(
                                viewModelScope,
                                SharingStarted.WhileSubscribed(5_000),
                                SportsHubState(),
                        )

        /**
         * Until config first emits, subscribers see a default SportsConfig();
         * WhileSubscribed(5_000) keeps the upstream alive for five seconds after the last
         * subscriber leaves.
         */
        val sportsConfig: StateFlow<SportsConfig> =
                config.stateIn(
                        viewModelScope,
                        SharingStarted.WhileSubscribed(5_000),
                        SportsConfig(),
                )

        /** The home-row preview; it starts after [HOME_ROW_DELAY_MS]. */
        val homeRow: StateFlow<List<Match>> =
                flow {
                                // Subscribers see the empty initial list for these 3000 ms;
                                // because sharing restarts after five seconds without subscribers,
                                // the wait repeats on each restart.
                                delay(HOME_ROW_DELAY_MS)
                                // Pairs the home-row demand with config, so a config change
                                // re-sorts the same matches through homeRowSort.
                                emitAll(
                                        combine(
                                                repository.observe(Demand.HomeRow),
                                                config,
                                        ::homeRowSort,
                                        )
                                )
                        }
                        .flowOn(Dispatchers.Default)
                        .stateIn(
                                viewModelScope,
                                SharingStarted.WhileSubscribed(5_000),
                                emptyList(),
                        )

        /** The open match. */
        private val openMatch = MutableStateFlow<Match?>(null)
        /**
         * Session filter of the open match page; null means none chosen yet, and open() resets it.
         */
        internal val pageFilter = MutableStateFlow<WatchFilter?>(null)
        /**
         * Set by findChannels and cleared by open.
         */
        internal val findAsked = MutableStateFlow(false)

        /**
         * The open match page. A find-channels question is pending only for
         * the page it was asked on: opening another match (or reopening this
         * one) starts without it.
         */
        val matchPage: StateFlow<MatchPageState?> =
                openMatch
                        .transformLatest { MatchPageTransform(this@SportsViewModel).transform(this, it) }
                        .map { it as MatchPageState? }
                        .stateIn(
                                viewModelScope,
                                SharingStarted.WhileSubscribed(5_000),
                                null,
                        )

        /** The open league page. */
        private val openLeague = MutableStateFlow<String?>(null)
        /**
         * The page work runs on Dispatchers.Default, and a new league key cancels the transform
         * still running for the old one.
         */
        val leaguePage: StateFlow<LeaguePageState?> =
                openLeague
                        .transformLatest { SportsViewModelLeaguePageTransform(this@SportsViewModel).invoke(this, it) }
                        .map { it as LeaguePageState? }
                        .flowOn(Dispatchers.Default)
                        .stateIn(
                                viewModelScope,
                                SharingStarted.WhileSubscribed(5_000),
                                null,
                        )

        fun rebuild() = repository.rebuild()

        /** The remembered channel of a match, for the channels already found and for a fresh search. */
        internal fun channelLookup(config: SportsConfig): (Match) -> RememberedChannel? = { matchFoundRememberedChannel(config, it) }
        /**
         * Both lambdas capture the config passed in, so later config changes do not reach a lambda
         * already handed out.
         */
        internal fun channelMapper(config: SportsConfig): (Match) -> RememberedChannel? = { matchSearchRememberedChannel(config, it) }

        fun findChannels() {
                findAsked.value = true
        }

        fun openLeague(key: String?) {
                openLeague.value = key
        }

        /**
         * The filter and find flag are cleared before the match is set, so the transform started
         * for the new match never sees the previous page's filter or pending question; passing
         * null clears the open match.
         */
        fun open(match: Match?) {
                pageFilter.value = null
                findAsked.value = false
                openMatch.value = match
        }

        /** Session-only changes always apply; persisting is the separate opt-in. */
        fun setFilter(filter: WatchFilter) =
                viewModelScope.launch {
                        // The filter applies to the page at once, whatever the setting.
                        pageFilter.value = filter
                        // Persisted only when the current config already has rememberFilters on.
                        if (config.first().rememberFilters) saveFilter(filter, true)
                }

        fun setRememberFilters(on: Boolean) =
                viewModelScope.launch {
                        // Uses the filter of the page now shown; with no page or no filter,
                        // nothing is written, not even turning the option off.
                        val filter = matchPage.value?.filter ?: return@launch
                        saveFilter(filter, on)
                }

        /**
         * With remember false, only the flag is cleared and previously saved filter values stay in
         * the config.
         */
        private suspend fun saveFilter(filter: WatchFilter, remember: Boolean) {
                val pid = settings.activeProfileIdNow()
                // When remembering, the empty language entry is dropped and only two-character
                // country codes are kept, so "GB" is saved and "GBR" is not.
                settings.updateSportsConfig(pid) { c ->
                        if (!remember) c.copy(rememberFilters = false)
                        else
                                c.copy(
                                        languages = filter.languages - "",
                                        countries = filter.countries.filter { it.length == 2 }.toSet(),
                                        minQuality = filter.minQuality,
                                        onlyConfirmed = filter.onlyConfirmed,
                                        strictFilter = filter.strict,
                                        sourceIds = filter.sourceIds,
                                        rememberFilters = true,
                                )
                }
        }

        /** Remember without playing. */
        fun rememberChannel(match: Match, channel: ChannelEntity) =
                viewModelScope.launch {
                        // The profile id is read when the coroutine runs, so the change goes to
                        // whichever profile is active then.
                        val pid = settings.activeProfileIdNow()
                        settings.updateSportsConfig(pid) { SportsMemory.remember(it, match, channel) }
                }

        fun toggleLeague(feed: String) =
                viewModelScope.launch {
                        val pid = settings.activeProfileIdNow()
                        settings.updateSportsConfig(pid) { c ->
                                val now = c.leagues
                                // Flips membership of the feed: with leagues {a, b}, toggling b
                                // gives {a}, and toggling c gives {a, b, c}.
                                c.copy(
                                        leagues = if (feed in now) now - feed else now + feed,
                                )
                        }
                }

    /**
     * Checks followedLeagues(), not the raw leagues set that toggleLeague edits.
     */
    fun follows(config: SportsConfig, feed: String): Boolean = feed in config.followedLeagues()

        fun toggleTeam(team: FollowedTeam) =
                viewModelScope.launch {
                        val pid = settings.activeProfileIdNow()
                        settings.updateSportsConfig(pid) { c ->
                                if (c.teams.any { it.key == team.key }) {
                                        // filterNot removes every entry with that key.
                                        c.copy(teams = c.teams.filterNot { it.key == team.key })
                                } else {
                                        // A new team is appended at the end of the list.
                                        c.copy(teams = c.teams + team)
                                }
                        }
                }

        /** Sets a reminder for [match] with the configured lead time. */
        fun remind(match: Match, channels: List<WatchOption>) = viewModelScope.launch {
                val pid = settings.activeProfileIdNow()
                // The lead time is read from the config current at call time.
                val cfg = config.first()
                alerts.remind(pid, match, channels, cfg.reminderLeadMinutes)
        }

    /**
     * Null until playback has been started with a playing channel, and after a start without one.
     */
    fun getLastPlayedChannelId(): Long? = playback.lastPlayedChannelId

    fun playedFrom(match: Match, channels: List<WatchOption>, playing: ChannelEntity? = null) {
        // Set before playback starts, and a null channel overwrites any earlier id with null; the
        // play is then recorded in the config asynchronously.
        playback.lastPlayedChannelId = playing?.id
        playback.start(match, channels)
        recordPlay(match)
    }

        private fun recordPlay(match: Match) =
                viewModelScope.launch {
                        val pid = settings.activeProfileIdNow()
                        settings.updateSportsConfig(pid) { SportsMemory.recordPlay(it, match) }
                }

        /**
         * The sports the user follows at least one league of, in the
         * config's order - never all of the world's.
         */
        fun followedSports(config: SportsConfig): List<Sport> {
                // Keys with no catalog league are ignored; for example, followed keys that all
                // belong to one football league yield only football, which orderSports then
                // places.
                val keys = config.followedLeagues()
                return config
                        .orderSports(
                                SportsCatalog.sports.filter { s ->
                                        keys.any { k -> SportsCatalog.league(k)?.sport == s }
                                }
                        )
        }

    /**
     * The watchable channels for a [match], filtered by the current
     * settings; empty when none were found.
     */
    suspend fun channelsFound(match: Match): List<WatchOption> {
        // One config snapshot serves both the remembered-channel lookup and the filter.
        val cfg = config.first()
        val shown =
                watchReader.found(match) {
                        // For each candidate found, the remembered channel is looked up in the
                        // config snapshot.
                        SportsMemory.rememberedFor(cfg, it)
                } ?: return emptyList()
        // Combines the config, the device language and the current live source ids; before
        // playlists emit, those ids are empty.
        val filter = WatchFilter.from(cfg, Locale.getDefault().language, liveSources.value)
        return WatchList.of(shown, filter).shown
    }

    companion object {
        /**
         * Delay before the home row starts observing, in milliseconds.
         */
        private const val HOME_ROW_DELAY_MS = 3000L

        /**
         * Joins start time and title with "|", for example 1000 and "Final" give "1000|Final".
         */
        fun reminderKey(startMs: Long, title: String): String = "$startMs|$title"
    }
}
