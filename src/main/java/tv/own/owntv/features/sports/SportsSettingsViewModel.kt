package tv.own.owntv.features.sports

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import tv.own.owntv.core.database.dao.SourceDao
import tv.own.owntv.core.repository.activeProfileSources
import tv.own.owntv.core.settings.SettingsRepository
import tv.own.owntv.core.sports.FollowedTeam
import tv.own.owntv.core.sports.RebuildState
import tv.own.owntv.core.sports.SportsActivityTracker
import tv.own.owntv.core.sports.SportsAlertsSetup
import tv.own.owntv.core.sports.SportsCatalog
import tv.own.owntv.core.sports.SportsConfig
import tv.own.owntv.core.sports.SportsMemory
import tv.own.owntv.core.sports.SportsRepository
import tv.own.owntv.core.sports.SportsSource
import tv.own.owntv.core.sports.SportsSuggestion
import tv.own.owntv.core.sports.model.Sport
import java.util.Locale

/**
 * Sports Hub settings: selection editing, sports‑menu visibility, channel
 * filtering and the manual schedule rebuild. Team names are searched across
 * the followed leagues only.
 */
class SportsSettingsViewModel(
    private val settings: SettingsRepository,
    private val source: SportsSource,
    private val repository: SportsRepository,
    activity: SportsActivityTracker,
    sourceDao: SourceDao,
    private val alerts: SportsAlertsSetup,
) : ViewModel() {

    /**
     * The upstream stays active for 5 s after the last collector leaves, so a quick resubscribe,
     * such as after rotation, reuses it.
     */
    val config: StateFlow<SportsConfig> = settings.activeSportsConfig
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), SportsConfig())

    /** On unless SPORTS appears in navMenuHidden. */
    val shownInMenu: StateFlow<Boolean> = settings.navMenuHidden
        .map { "SPORTS" !in it }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), true)

    /** Playlists that actually sync live channels (candidates for the filter). */
    val playlists: StateFlow<List<Pair<Long, String>>> =
        activeProfileSources(settings, sourceDao)
            .map { active -> active.sources.filter { it.syncLive }.map { it.id to it.name } }
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    /** Last rebuild time and whether a rebuild is running. */
    val rebuiltAt: StateFlow<Long?> = activity.rebuiltAt
    val rebuilding: StateFlow<Boolean> = activity.rebuild
        .map { it is RebuildState.Running }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), false)

    fun rebuild() = repository.rebuild()

    /** Current app language (ISO-639-1). */
    val appLanguage: String get() = Locale.getDefault().language

    fun update(transform: (SportsConfig) -> SportsConfig) = viewModelScope.launch {
        // The active profile is looked up when the update runs, so the change goes to whichever
        // profile is active then.
        settings.updateSportsConfig(settings.activeProfileIdNow(), transform)
    }

    /** Turns the active profile's match alerts off, or on (asking for the notification permission when it is missing). */
    fun toggleAlerts() = viewModelScope.launch {
        alerts.enable(settings.activeProfileIdNow(), !settings.activeSportsConfig.first().alerts.enabled)
    }

    /** Shows or hides the sports entry in the main app menu. */
    fun setShownInMenu(on: Boolean) = viewModelScope.launch {
        val hidden = settings.navMenuHidden.first()
        settings.setNavMenuHidden(
            if (on) hidden - "SPORTS" else hidden + "SPORTS"
        )
    }

    fun toggleLeague(key: String) = update { c ->
        c.copy(leagues = if (key in c.leagues) c.leagues - key else c.leagues + key)
    }

    fun setSportOrder(order: List<Sport>) = update { it.copy(sportOrder = order) }

    /** Reorder the chosen leagues. The stored order is [keys] followed by any
     *  previously-stored keys it doesn't cover, so unrelated entries are never
     *  silently dropped. */
    fun setLeagueOrder(keys: List<String>) = update { c ->
        c.copy(leagues = keys + (c.leagues - keys.toSet()))
    }

    /**
     * Teams are matched by key, so an entry with the same key but a different name is removed, not
     * added.
     */
    fun toggleTeam(team: FollowedTeam) = update { c ->
        c.copy(teams = if (c.teams.any { it.key == team.key }) c.teams.filterNot { it.key == team.key }
        else c.teams + team)
    }

    /** Names worth one-tap adding. */
    fun suggestions(c: SportsConfig): List<SportsSuggestion> =
        SportsMemory.suggestions(c, c.followedLeagues())

    /** Cached (team, name) pairs of the followed leagues, built on first search. */
    private var teamIndex: List<Pair<FollowedTeam, String>>? = null

    /** Followed leagues the cached [teamIndex] was built from. */
    private var teamIndexLeagues: Set<String>? = null

    /** Teams across the followed leagues whose name contains [query]. */
    suspend fun searchTeams(query: String): List<FollowedTeam> {
        // Queries shorter than two characters after trimming return nothing and do not build the
        // index. For example, " a " trims to "a".
        if (query.trim().length < 2) return emptyList()
        // This reads config.value, which stays the default SportsConfig() until config has had
        // a subscriber.
        val leagues = config.value.followedLeagues()
        val index = teamIndex?.takeIf { teamIndexLeagues == leagues } ?: run {
            val built = mutableListOf<Pair<FollowedTeam, String>>()
            var complete = true
            leagues.forEach { key ->
                val league = SportsCatalog.league(key) ?: return@forEach
                // If fetching one league's teams fails, that league adds no teams and the search
                // still goes on. The index is then not cached, so the failed league is tried
                // again on the next search.
                val result = runCatching { source.teams(league) }
                result.exceptionOrNull()?.let { if (it is CancellationException) throw it; complete = false }
                result.getOrDefault(emptyList()).forEach { t ->
                    built += FollowedTeam(
                        league.sport, t.id, t.name,
                        t.abbreviation,
                    ) to t.name
                }
            }
            // Duplicates are dropped by team key, so a team reached through more than one followed
            // league is listed once. The cached index is kept until the followed leagues change.
            built.distinctBy { it.first.key }.also {
                if (complete) { teamIndex = it; teamIndexLeagues = leagues }
            }
        }
        val q = query.trim().lowercase()
        // The match is a case-insensitive substring test. It returns at most 30 teams, in index
        // order.
        return index.filter { (_, name) -> name.lowercase().contains(q) }.map { it.first }.take(30)
    }
}
