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
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import tv.own.owntv.core.database.dao.SourceDao
import tv.own.owntv.core.database.entity.ChannelEntity
import tv.own.owntv.core.reminder.ReminderManager
import tv.own.owntv.core.repository.activeProfileSources
import tv.own.owntv.core.settings.SettingsRepository
import tv.own.owntv.core.sports.Demand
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
        private val repository: SportsRepository,
        private val watchReader: WatchReader,
        private val onChannels: SportOnChannels,
        private val alerts: SportsAlertsSetup,
        private val reminders: ReminderManager,
        private val playback: SportsPlayback,
        sourceDao: SourceDao,
) : ViewModel() {

        /** The active profile's sports settings. */
        private val config: Flow<SportsConfig> =
                settings.activeSportsConfig.distinctUntilChanged()

        private val board: Flow<SportsBoard> = repository.observe(Demand.Hub)

        /** The active profile's playlists, as id/name pairs. */
        private val playlists: Flow<List<Pair<Long, String>>> =
                activeProfileSources(settings, sourceDao)
                        .map { active -> active.playlists.map { it.id to it.name } }
                        .distinctUntilChanged()
        /**
         * With no playlist the channel lookup gets an empty match list, so onNow stays empty.
         */
        private val hasPlaylist: Flow<Boolean> = playlists.map { it.isNotEmpty() }.distinctUntilChanged()
        /**
         * Started eagerly so that .value holds the current source ids when read outside a
         * collector, as in matchPage and channelsFound; until the first playlist list arrives it
         * is empty.
         */
        private val liveSources: StateFlow<List<Long>> =
                playlists
                        .map { list -> list.map { it.first } }
                        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

        /** What is on the playlist's channels now, built off the main thread. */
        private val onNow: Flow<Map<GuideSport, List<GuideSportItem>>> =
                combine(board, hasPlaylist) { b, on -> if (on) b.matches else emptyList() }
                        .distinctUntilChanged()
                        .flatMapLatest { matches -> onChannels.observe(matches) }
                        .flowOn(Dispatchers.Default)
                        .onStart { emit(emptyMap()) }

        /**
         * Reminded keys follow the active profile; a profile switch drops the old profile's set.
         */
        private val reminderKeys: Flow<Set<String>> =
                settings
                        .activeProfileId
                        .flatMapLatest { alerts.remindedKeys(it) }

        /** Everything the hub shows, in one value. */
        val hub: StateFlow<SportsHubState> =
                combine(
                                board,
                                config,
                                onNow,
                                hasPlaylist,
                                repository.rebuild,
                        ) { b, c, now, on, rebuilding ->
                                SportsHubState(b, c, now, on, rebuilding)
                        }.combine(
                                reminderKeys,
                        ) { state, reminded ->
                                state.copy(reminded = reminded)
                        }
                        .stateIn(
                                viewModelScope,
                                SharingStarted.WhileSubscribed(5_000),
                                SportsHubState(),
                        )

        val sportsConfig: StateFlow<SportsConfig> =
                config.stateIn(
                        viewModelScope,
                        SharingStarted.WhileSubscribed(5_000),
                        SportsConfig(),
                )

        /** The home-row preview; it starts after [HOME_ROW_DELAY_MS]. */
        val homeRow: StateFlow<List<Match>> =
                flow {
                                // The home row subscribes to its data only after this delay.
                                // Because sharing stops 5 s after the last subscriber leaves, a
                                // later return runs the delay again.
                                delay(HOME_ROW_DELAY_MS)
                                emitAll(
                                        combine(
                                                repository.observe(Demand.HomeRow),
                                                config,
                                        ) { b, c -> b.homeRow(c) }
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
         * Null means no filter was picked on this page, so the page uses the default filter built
         * from the config.
         */
        private val pageFilter = MutableStateFlow<WatchFilter?>(null)
        private val findAsked = MutableStateFlow(false)

        /**
         * The open match page. A find-channels question is pending only for
         * the page it was asked on: opening another match (or reopening this
         * one) starts without it.
         */
        val matchPage: StateFlow<MatchPageState?> =
                openMatch
                        .flatMapLatest { match ->
                                if (match == null) return@flatMapLatest flowOf(null)
                                // Reminder status is read once when the page opens and does not
                                // follow later changes; reopening the match reads it again.
                                val isReminded = withContext(Dispatchers.Default) { alerts.isReminded(match) }
                                val cfg = config.first()
                                // The default filter is fixed when the page opens, from the config
                                // at that moment and the device language; a later config change
                                // does not rebuild it.
                                val base = WatchFilter.from(cfg, Locale.getDefault().language, liveSources.value)
                                combine(
                                        watchReader.observe(match) { SportsMemory.rememberedFor(cfg, it) },
                                        pageFilter,
                                        findAsked,
                                ) { found, picked, asked ->
                                        val filter = picked ?: base
                                        // A null result means the search has not produced anything
                                        // yet; the page then gets an empty list with its second
                                        // flag set, which differs from a finished search that
                                        // found nothing.
                                        MatchPageState(
                                                match,
                                                found?.let { WatchList.of(it, filter).shown } ?: emptyList(),
                                                found == null,
                                                filter,
                                                cfg.rememberFilters,
                                                match.isPlayable,
                                                asked,
                                                isReminded,
                                        )
                                }
                        }
                        .stateIn(
                                viewModelScope,
                                SharingStarted.WhileSubscribed(5_000),
                                null,
                        )

        /** The open league page. */
        private val openLeague = MutableStateFlow<String?>(null)
        val leaguePage: StateFlow<LeaguePageState?> =
                openLeague
                        .flatMapLatest { key ->
                                if (key == null) return@flatMapLatest flowOf(null)
                                // When the league board is null the page state is null too.
                                combine(repository.league(key), config) { board, c ->
                                        board?.let { LeaguePageState(it, follows(c, key)) }
                                }
                        }
                        .flowOn(Dispatchers.Default)
                        .stateIn(
                                viewModelScope,
                                SharingStarted.WhileSubscribed(5_000),
                                null,
                        )

        fun rebuild() = repository.rebuild()

        fun findChannels() {
                findAsked.value = true
        }

        fun openLeague(key: String?) {
                openLeague.value = key
        }

        /**
         * Both resets happen before the match changes, so the new page never combines the previous
         * page's chosen filter or find-channels question.
         */
        fun open(match: Match?) {
                pageFilter.value = null
                findAsked.value = false
                openMatch.value = match
        }

        /** Session-only changes always apply; persisting is the separate opt-in. */
        fun setFilter(filter: WatchFilter) =
                viewModelScope.launch {
                        pageFilter.value = filter
                        // The session filter applies at once; it is written to the profile only
                        // when remembering is on.
                        if (config.first().rememberFilters) saveFilter(filter, true)
                }

        fun setRememberFilters(on: Boolean) =
                viewModelScope.launch {
                        // With no open page there is no filter to save, so the toggle is dropped.
                        val filter = matchPage.value?.filter ?: return@launch
                        saveFilter(filter, on)
                }

        private suspend fun saveFilter(filter: WatchFilter, remember: Boolean) {
                val pid = settings.activeProfileIdNow()
                // Turning remembering off only clears the flag; the stored languages, countries
                // and other values stay. Turning it on drops the empty language and keeps only
                // two-letter country codes.
                settings.updateSportsConfig(pid) { c ->
                        if (!remember) c.copy(rememberFilters = false)
                        else
                                c.copy(
                                        languages = filter.languages - "",
                                        countries = filter.countries.filter { it.length == 2 }.toSet(),
                                        minQuality = filter.minQuality,
                                        onlyConfirmed = filter.onlyConfirmed,
                                        strict = filter.strict,
                                        sourceIds = filter.sourceIds,
                                        rememberFilters = true,
                                )
                }
        }

        /** Remember without playing. */
        fun rememberChannel(match: Match, channel: ChannelEntity) =
                viewModelScope.launch {
                        val pid = settings.activeProfileIdNow()
                        settings.updateSportsConfig(pid) { SportsMemory.remember(it, match, channel) }
                }

        fun toggleLeague(feed: String) =
                viewModelScope.launch {
                        val pid = settings.activeProfileIdNow()
                        // Reading and toggling happen inside one update, so the check and the
                        // write use the same config value.
                        settings.updateSportsConfig(pid) { c ->
                                val now = c.leagues
                                c.copy(
                                        leagues = if (feed in now) now - feed else now + feed,
                                )
                        }
                }

    /**
     * This checks followedLeagues(), which may differ from the raw leagues set.
     */
    fun follows(config: SportsConfig, feed: String): Boolean = feed in config.followedLeagues()

        fun toggleTeam(team: FollowedTeam) =
                viewModelScope.launch {
                        val pid = settings.activeProfileIdNow()
                        settings.updateSportsConfig(pid) { c ->
                                if (c.teams.any { it.key == team.key }) {
                                        c.copy(teams = c.teams.filterNot { it.key == team.key })
                                } else {
                                        c.copy(teams = c.teams + team)
                                }
                        }
                }

        /** Sets a reminder for [match] with the configured lead time. */
        fun remind(match: Match, channels: List<WatchOption>) = viewModelScope.launch {
                val pid = settings.activeProfileIdNow()
                val cfg = config.first()
                alerts.remind(pid, match, channels, cfg.reminderLeadMinutes)
        }

    fun getLastPlayedChannelId(): Long? = playback.lastPlayedChannelId

    fun playedFrom(match: Match, channels: List<WatchOption>, playing: ChannelEntity? = null) {
        // A call without a channel clears the previous id rather than keeping it.
        playback.lastPlayedChannelId = playing?.id
        playback.start(match, channels)
        // Saving the play runs on its own coroutine; playback does not wait for it.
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
                // Leagues that SportsCatalog cannot resolve add no sport.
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
        val cfg = config.first()
        val shown =
                watchReader.found(match) {
                        SportsMemory.rememberedFor(cfg, it)
                } ?: return emptyList()
        val filter = WatchFilter.from(cfg, Locale.getDefault().language, liveSources.value)
        return WatchList.of(shown, filter).shown
    }

    companion object {
        private const val HOME_ROW_DELAY_MS = 3000L

        /**
         * For example, reminderKey(1000, "A v B") gives "1000|A v B".
         */
        fun reminderKey(startMs: Long, title: String): String = "$startMs|$title"
    }
}
