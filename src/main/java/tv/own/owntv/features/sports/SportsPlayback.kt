package tv.own.owntv.features.sports

import java.util.Locale
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map
import tv.own.owntv.core.database.dao.SourceDao
import tv.own.owntv.core.database.entity.ChannelEntity
import tv.own.owntv.core.repository.activeProfileSources
import tv.own.owntv.core.settings.SettingsRepository
import tv.own.owntv.core.sports.AlertKind
import tv.own.owntv.core.sports.AlertSnapshot
import tv.own.owntv.core.sports.Demand
import tv.own.owntv.core.sports.MatchAlert
import tv.own.owntv.core.sports.MatchAlertDiff
import tv.own.owntv.core.sports.SportsMemory
import tv.own.owntv.core.sports.SportsRepository
import tv.own.owntv.core.sports.WatchFilter
import tv.own.owntv.core.sports.WatchList
import tv.own.owntv.core.sports.WatchOption
import tv.own.owntv.core.sports.WatchReader
import tv.own.owntv.core.sports.model.Match

/**
 * The sports playback state: the open [SportsSession], hub memory kept across
 * a visit to the Player, the live score of a match and goal alerts for the
 * followed matches.
 *
 * A match's first reading only establishes its snapshot and announces nothing;
 * alerts come from the difference to the previous reading.
 *
 * When goal alerts are off, the alert stream stays empty and the home-row
 * board is not observed for it.
 */
class SportsPlayback(
    private val settings: SettingsRepository,
    private val sourceDao: SourceDao,
    private val repository: SportsRepository,
    private val watchReader: WatchReader,
) {
    private val _session = MutableStateFlow<SportsSession?>(null)
    val session: StateFlow<SportsSession?> = _session.asStateFlow()

    /** The match the Player returns to on Back. */
    var returnToMatch: Match? = null

    /** The league the Hub reopens on after a visit to the Player. */
    var hubLeague: Any? = null

    /** The chip the Hub reopens on after a visit to the Player. */
    var hubChip: Any? = null

    /**
     * A match asked for before Sports is listening, together with the channel
     * the request resolved to.
     */
    val pendingMatch = MutableStateFlow<Pair<Match, ChannelEntity?>?>(null)

    /** The channel the last session played. */
    var lastPlayedChannelId: Long? = null

    fun start(match: Match, options: List<WatchOption>) {
        // Replaces any previous session; returnToMatch and the hub fields are left as they are.
        _session.value = SportsSession(match, options)
    }

    /**
     * [match] with its score kept current from the player-score feed; falls
     * back to [match] itself while the board doesn't carry it.
     */
    fun score(match: Match): Flow<Match> =
        repository.observe(Demand.PlayerScore(match)).map { it.match(match.key) ?: match }.distinctUntilChanged()

    /** Goals as alerts, while goal alerts are enabled in the active config. */
    fun goals(): Flow<MatchAlert> = settings.activeSportsConfig
        .map { it.alerts.enabled }
        .distinctUntilChanged()
        .flatMapLatest { enabled ->
            if (!enabled) {
                // The board is not observed while alerts are off; flatMapLatest switches back to
                // it once the setting turns on.
                emptyFlow()
            } else {
                flow {
                    // One notebook per collection: turning alerts off and back on starts a fresh
                    // notebook, so the first board after that is a silent baseline again.
                    val notebook = HashMap<String, AlertSnapshot>()
                    repository.observe(Demand.HomeRow).collect { board ->
                        // Read the config per board, so a changed setting
                        // takes effect on the next reading.
                        val config = settings.activeSportsConfig.first()
                        val followed = config.leagues.toSet()
                        // A key seen twice in one board is compared against its own earlier
                        // snapshot from the same reading.
                        board.today.values.flatten().forEach { match ->
                            if (!MatchAlertDiff.wants(config, followed, match)) return@forEach
                            // The snapshot is replaced on every reading, including for the match
                            // open in the Player, so goals scored while it was open are not
                            // announced after the Player closes.
                            val before = notebook.put(match.key, AlertSnapshot.of(match))
                                // Nothing on file yet: this reading is the baseline.
                                ?: return@forEach
                            // The match open in the Player is not announced here.
                            if (match.key == session.value?.match?.key) return@forEach
                            // Only goal-kind alerts are emitted, even if the diff yields other
                            // kinds.
                            MatchAlertDiff.diff(before, match, setOf(AlertKind.GOALS))
                                .filter { it.kind == MatchAlert.Kind.GOAL }
                                .forEach { emit(it) }
                        }
                    }
                }
            }
        }

    /**
     * The option list for [match]: the cached discovery reduced to a
     * [WatchList]. Empty while nothing has been discovered yet.
     */
    suspend fun channelsFor(match: Match): List<WatchOption> {
        // One config read serves both the remembered choice and the filter, so they never disagree
        // within a call.
        val config = settings.activeSportsConfig.first()
        // Null from the reader means no discovery is cached yet.
        val options = watchReader.found(match) { SportsMemory.rememberedFor(config, it) } ?: return emptyList()
        return WatchList.of(
            options,
            WatchFilter.from(config, Locale.getDefault().language, activeProfileSources(settings, sourceDao).first().liveSourceIds),
        ).shown
    }
}
