package tv.own.owntv.core.sports

import android.util.Log
import java.io.File
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onCompletion
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withTimeoutOrNull
import kotlin.jvm.internal.Ref
import tv.own.owntv.core.sports.model.League
import tv.own.owntv.core.sports.model.Match
import tv.own.owntv.core.sports.model.MatchState
import tv.own.owntv.core.sports.model.MatchSummary
import tv.own.owntv.core.sports.model.Ranking
import tv.own.owntv.core.sports.model.StandingsTable

/**
 * The sports board: the single object the UI reads, and the place its feeds are fetched.
 */
class SportsRepository(
    internal val source: SportsSource,
    internal val policy: SportsRefreshPolicy,
    /** The teams the user follows, as team keys. */
    private val followed: Flow<Set<String>>,
    /** The live-refresh interval, in seconds. */
    private val liveRefreshSeconds: Flow<Int>,
    /** When the board rebuilds on its own. */
    private val autoRebuild: Flow<AutoRebuild>,
    dataDir: File,
    internal val scope: CoroutineScope,
    /** Everything runs on one thread of this dispatcher, so the state needs no lock. */
    dispatcher: CoroutineDispatcher = Dispatchers.Default,
    internal val clock: () -> Long = { System.currentTimeMillis() },
    private val activity: SportsActivityTracker = SportsActivityTracker(),
    /** The one gate in front of every fetch; the rebuild goes through it too. */
    internal val gate: SportsGate = SportsGate(policy, clock),
) {
    // One-at-a-time view of the dispatcher. Every launch on it runs alone, which is what lets
    // states, inFlight and the rebuild flags go without a lock.
    internal val serial = dispatcher.limitedParallelism(1)

    private val cacheFile = File(File(dataDir, CACHE_DIR), CACHE_FILE)
    private var cacheLoaded = false

    internal val _board = MutableStateFlow(SportsBoard())

    /** Everything the panes display. */
    val board: StateFlow<SportsBoard> = _board.asStateFlow()

    private val demands = MutableStateFlow<List<Demand>>(emptyList())
    internal val states = HashMap<Feed, FeedState>()
    private val inFlight = HashMap<Feed, Job>()

    internal var engine: Job? = null

    private var rebuildJob: Job? = null
    internal var rebuildTriedAt: Long? = null
    private var rebuiltThisRun = false
    internal val _rebuild: MutableStateFlow<RebuildState>
        get() = activity.rebuild

    /** Whether the board is rebuilding, and how far along. */
    val rebuild: StateFlow<RebuildState> = activity.rebuild.asStateFlow()

    /** Kicks the engine loop. */
    internal val wake = Channel<Unit>(Channel.CONFLATED)

    /**
     * A pane's demand on the board: registers on collect, starts the engine if needed, and
     * retracts on completion.
     */
    fun observe(demand: Demand): Flow<SportsBoard> =
        board
            .onStart {
                demands.update { it + demand }
                // On serial, so two panes collecting at once cannot both start an engine.
                scope.launch(serial) { observeEngine() }
            }
            .onCompletion { demands.update { it - demand } }

    /**
     * App startup: loads the cache, then rebuilds if the auto-rebuild schedule says it is due.
     */
    fun appStarted() {
        scope.launch(serial) {
            loadCache()
            if (rebuildDue(autoRebuild.first(), followed.first(), clock())) rebuild()
        }
    }

    /** Whether the board may rebuild on its own now. */
    internal fun rebuildDue(mode: AutoRebuild, follow: Set<String>, now: Long): Boolean {
        val b = _board.value
        return policy.rebuildDue(mode, follow, b.rebuiltAt, b.builtFor, rebuildTriedAt, rebuiltThisRun, now)
    }

    /**
     * Refetches a match's summary right away and installs it on the board.
     *
     * Returns the freshest [Match] the server knows, or null if the refetch failed.
     */
    suspend fun refetch(match: Match): Match? = try {
        val summary = gate.permits.withPermit { source.summary(match) }
        _board.update {
            it.withEnds(listOf(summary.match), clock()).copy(
                summaries = it.summaries + (match.key to summary),
                failing = it.failing - Feed.Summary(match.key),
            )
        }
        val now = clock()
        scope.launch(serial) {
            states[Feed.Summary(match.key)] = FeedState(fetchedAt = now, attemptedAt = now, matches = listOf(summary.match))
        }
        summary.match
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        Log.w(TAG, "refetch failed error=${e.javaClass.simpleName}")
        null
    }

    /** Starts a full rebuild of the board, unless one is already running. */
    fun rebuild() {
        scope.launch(serial) {
            // Checked on serial, so two quick rebuild() calls start only one run.
            if (rebuildJob?.isActive == true) return@launch
            // Stamped before the run starts, so the policy sees the attempt even if every fetch
            // then fails.
            rebuildTriedAt = clock()
            rebuildJob = scope.launch(serial) { rebuildAndWake() }
        }
    }

    /**
     * Refills the board: today's and tomorrow's scoreboards for every followed league, then
     * the summaries, standings and rankings they call for, and saves the result.
     */
    internal suspend fun runRebuild() {
        loadCache()
        val now = clock()
        val follow = followed.first()
        val leagues = follow.mapNotNull { SportsCatalog.league(it) }
        val nextDay = espnToday().plusDays(1)
        val done = Ref.IntRef()
        // The total grows in two steps. For 3 leagues it starts at 6; adding 4 summaries, 2
        // standings and 1 ranking makes it 13.
        val total = Ref.IntRef().apply { element = leagues.size * 2 } // today and tomorrow per league
        _rebuild.value = RebuildState.Running(0, total.element)

        val boards = rebuildBoards(leagues, this, nextDay, done, total)
        // Without the emptiness check, an empty follow set would count as Failed, because all{}
        // holds on an empty list. It goes on instead and empties the board.
        if (boards.isNotEmpty() && boards.all { it.third == null }) {
            // Not a single scoreboard answered: the old board stands.
            _rebuild.value = RebuildState.Failed
            return
        }

        val old = _board.value
        val greenToday = runRebuildDay(boards, old, now, false).toMutableMap()
        val greenTomorrow = runRebuildDay(boards, old, now, true)

        // Finished matches no longer served keep their place today while their window holds.
        val served = (greenToday.values.flatten() + greenTomorrow.values.flatten())
            .mapTo(HashSet()) { it.key }
        for (b in old.matches) {
            // Only for leagues still in today's map; a final whose league has left the follow set
            // is not carried over.
            if (b.state == MatchState.POST && b.feed in greenToday &&
                b.key !in served && SportsWindow.keeps(b, now)
            ) {
                greenToday[b.feed] = greenToday[b.feed].orEmpty() + b
            }
        }

        // A final whose cached summary is already final is reused instead of refetched.
        val boxes = greenToday.values.flatten() + greenTomorrow.values.flatten()
        val allPosted = boxes.distinctBy { it.key }.filter { SportsWindow.hasDetails(it) }
        // Refetched: every match that is not final, and every final whose cached summary is
        // missing or not final yet.
        val detailMatches = allPosted.filter {
            it.state != MatchState.POST || old.summaries[it.key]?.match?.state != MatchState.POST
        }
        // Each reused match has a cached summary in the POST state, so getValue below always finds
        // one.
        val reused = allPosted.filter { it !in detailMatches }
        val standingLeagues = leagues.filter { SportsWindow.hasTable(it) }
        val rankingLeagues = leagues.filter { SportsWindow.hasRanking(it) }
        total.element += detailMatches.size + standingLeagues.size + rankingLeagues.size
        _rebuild.value = RebuildState.Running(done.element, total.element)
        // A fetch that fails keeps what the old board had for it.
        val (details, standings, rankings) = rebuildAll(detailMatches, standingLeagues, rankingLeagues, this, old, done, total)
        // Fresh details come second, so on a shared key they win; the two sets do not overlap
        // anyway.
        val enrichedDetails = reused.associate { it.key to old.summaries.getValue(it.key) } +
            details.mapNotNull { (key, detail) -> detail?.let { key to it } }
        val enrichedStandings = standings.mapNotNull { (key, table) -> table?.let { key to it } }.toMap()
        val enrichedRankings = rankings.mapNotNull { (key, ranking) -> ranking?.let { key to it } }.toMap()

        // Scoreboards that did not answer are marked as failing.
        val scoreboardFailures = boards.filter { it.third == null }.mapTo(HashSet()) { (league, next) ->
            Feed.Scoreboard(league.key, next)
        }
        // Summaries, standings, rankings and failing are replaced, not merged. Entries for matches
        // or leagues this rebuild did not cover are dropped.
        _board.update {
            it.copy(
                today = greenToday,
                tomorrow = greenTomorrow,
                summaries = enrichedDetails,
                standings = enrichedStandings,
                rankings = enrichedRankings,
                failing = scoreboardFailures,
                rebuiltAt = now,
                builtFor = follow,
                endedAt = it.withEnds(greenToday.values.flatten() + greenTomorrow.values.flatten(), now).endedAt,
            )
        }

        // The rebuild counts as a fetch of every feed it covered.
        seed(_board.value, now, replace = true)
        activity.rebuiltAt.value = now
        rebuiltThisRun = true

        saveCache()
        // A gate paused during the run reports Failed even though the fetched data is already
        // installed.
        _rebuild.value = if (gate.paused()) RebuildState.Failed else RebuildState.Idle
    }

    /**
     * One day's scoreboards: leagues that answered take their fresh matches; leagues that did
     * not keep their last ones. Either way the list is trimmed to the window.
     */
    private fun runRebuildDay(
        boards: List<Triple<League, Boolean, List<Match>?>>,
        old: SportsBoard,
        now: Long,
        tomorrow: Boolean,
    ): Map<String, List<Match>> =
        boards.filter { it.second == tomorrow }.associate { (league, _, fresh) ->
            val list = fresh ?: (if (tomorrow) old.tomorrow else old.today)[league.key].orEmpty()
            // The window trim applies to stale fallback lists too.
            league.key to list.filter { SportsWindow.keeps(it, now) }
        }

    /** One rebuild fetch behind the gate; null if the gate is paused or the fetch failed. */
    internal suspend fun <T> attempt(call: suspend () -> T): T? = gate.permits.withPermit {
        // A paused gate gives null without counting as a failure.
        if (gate.paused()) return@withPermit null
        try {
            call()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            val code = (e as? SportsHttpException)?.code
            Log.w(TAG, "rebuild fetch failed code=${code ?: -1} error=${e.javaClass.simpleName}")
            gate.failed(code)
            null
        }
    }

    // --- the engine -----------------------------------------------------------------

    internal suspend fun run() {
        // collectLatest cancels the previous block when the demand set changes. A pane that comes
        // back within DROP_AFTER_MS (300,000 ms) cancels the pending drop.
        demands.map { it.toSet() }.distinctUntilChanged().collectLatest { asked ->
            if (asked.isEmpty()) {
                // No pane wants the board: wait, then drop what is held in memory.
                delay(DROP_AFTER_MS)
                drop()
                return@collectLatest
            }
            loadCache()
            // combine waits until all three settings have emitted once. Any later change restarts
            // the loop with fresh values.
            combine(followed, liveRefreshSeconds, autoRebuild) { follow, live, auto -> Triple(follow, live, auto) }
                .collectLatest { (follow, live, auto) -> runLoop(follow, live, auto, asked) }
        }
    }

    internal fun start(feed: Feed, asked: Set<Demand>, now: Long) {
        // At most one fetch per feed at a time.
        if (feed in inFlight) return
        val s = states[feed]
        // Stamped before the fetch runs, so the next pass of the loop does not pick the same feed
        // again.
        states[feed] = (s ?: FeedState()).copy(attemptedAt = now)
        // Launched on scope, not inside collectLatest, so a settings change that restarts the loop
        // does not cancel fetches already running.
        inFlight[feed] = scope.launch(serial) {
            try {
                gate.permits.withPermit { fetch(feed, asked) }
            } finally {
                // finally also runs on cancel, so a feed can never stay marked in flight.
                inFlight.remove(feed)
                wake.trySend(Unit)
            }
        }
    }

    private suspend fun fetch(feed: Feed, asked: Set<Demand>) {
        // fetchedAt records when the attempt began, not when it ended.
        val tried = states[feed]?.attemptedAt ?: clock()
        try {
            val matches: List<Match> = when (feed) {
                is Feed.Scoreboard -> {
                    val league = SportsCatalog.league(feed.leagueKey)
                        ?: throw IllegalArgumentException("not in the catalogue")
                    // Tomorrow is ESPN's tomorrow; null asks for today.
                    val day = if (feed.tomorrow) espnToday().plusDays(1) else null
                    val fresh = source.scoreboard(league, day)
                    _board.update { withScoreboard(it, feed, fresh, clock()) }
                    fresh
                }
                is Feed.Summary -> {
                    val match = asked.firstNotNullOfOrNull { (it as? Demand.MatchPage)?.match?.takeIf { m -> m.key == feed.matchKey } }
                        ?: _board.value.match(feed.matchKey)
                        ?: return
                    val summary = source.summary(match)
                    // The summary and the match's end land in one update.
                    _board.update {
                        it.withEnds(listOf(summary.match), clock()).copy(
                            summaries = it.summaries + (feed.matchKey to summary),
                            failing = it.failing - feed,
                        )
                    }
                    listOf(summary.match)
                }
                is Feed.Standings -> {
                    val league = SportsCatalog.league(feed.leagueKey)
                        ?: throw IllegalArgumentException("not in the catalogue")
                    val table = source.standings(league)
                    _board.update { it.copy(standings = it.standings + (feed.leagueKey to table), failing = it.failing - feed) }
                    emptyList()
                }
                is Feed.Rankings -> {
                    val league = SportsCatalog.league(feed.leagueKey)
                        ?: throw IllegalArgumentException("not in the catalogue")
                    val ranking = source.rankings(league) ?: throw IllegalArgumentException("no ranking")
                    _board.update { it.copy(rankings = it.rankings + (feed.leagueKey to ranking), failing = it.failing - feed) }
                    emptyList()
                }
            }
            // A fresh state resets the failure count to zero.
            states[feed] = FeedState(
                fetchedAt = tried,
                attemptedAt = tried,
                matches = matches,
            )
            // Only scoreboard fetches write the cache.
            if (feed is Feed.Scoreboard) saveCache()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            val code = (e as? SportsHttpException)?.code
            Log.w(TAG, "fetch failed feed=$feed code=${code ?: -1} error=${e.javaClass.simpleName}")
            gate.failed(code)
            val s = states[feed] ?: FeedState()
            // The failure count grows by one per failed attempt.
            states[feed] = s.copy(attemptedAt = tried, failures = s.failures + 1)
            _board.update { it.copy(failing = it.failing + feed) }
        }
    }

    /**
     * Installs a fresh scoreboard into its day: fresh matches first, then the old ones it no
     * longer lists, all trimmed to the window; the other day is left alone.
     */
    private fun withScoreboard(board: SportsBoard, feed: Feed.Scoreboard, fresh: List<Match>, now: Long): SportsBoard {
        val old = if (feed.tomorrow) board.tomorrow[feed.leagueKey] else board.today[feed.leagueKey]
        val keys = fresh.mapTo(HashSet()) { it.key }
        // Fresh matches first, then old ones not listed. Old [A, B] with fresh [B', C] gives [B',
        // C, A] before the window trim.
        val day = (fresh + old.orEmpty().filter { it.key !in keys }).filter { SportsWindow.keeps(it, now) }
        val onboard = board.withEnds(fresh, now)
        return if (feed.tomorrow) onboard.copy(tomorrow = board.tomorrow + (feed.leagueKey to day), failing = board.failing - feed)
        else onboard.copy(today = board.today + (feed.leagueKey to day), failing = board.failing - feed)
    }

    /** Today, the way ESPN's day rolls: America/New_York, not the device's zone. */
    private fun espnToday(): LocalDate =
        Instant.ofEpochMilli(clock()).atZone(ESPN_ZONE).toLocalDate()

    // --- cache ----------------------------------------------------------------------

    private fun loadCache() {
        if (cacheLoaded) return
        // Set before reading, so a missing or bad file is not read again until drop() clears the
        // flag.
        cacheLoaded = true
        val text = runCatching { if (cacheFile.isFile) cacheFile.readText() else null }.getOrNull() ?: return
        val loaded = SportsCacheJson.read(text) ?: return
        val pruned = SportsWindow.prune(loaded, clock()) ?: return
        // The disk merges under whatever is already on the board.
        _board.update {
            // On a shared key the right-hand map wins, so what is already in memory beats the
            // disk.
            it.copy(
                today = pruned.today + it.today,
                tomorrow = pruned.tomorrow + it.tomorrow,
                summaries = pruned.summaries + it.summaries,
                standings = pruned.standings + it.standings,
                rankings = pruned.rankings + it.rankings,
                rebuiltAt = it.rebuiltAt ?: pruned.rebuiltAt,
                builtFor = it.builtFor ?: pruned.builtFor,
                endedAt = pruned.endedAt + it.endedAt,
            )
        }
        // Stamped with the cache's own rebuild time, so its feeds look as old as they are. replace
        // = false keeps states from live fetches.
        seed(pruned, pruned.rebuiltAt ?: clock(), replace = false)
        // max keeps an older cache from moving the rebuild time back.
        if (pruned.rebuiltAt != null) activity.rebuiltAt.update { maxOf(it ?: 0L, pruned.rebuiltAt) }
    }

    private fun seedPut(replace: Boolean, feed: Feed, state: FeedState) {
        if (replace || feed !in states) states[feed] = state
    }

    /** Stamps the feeds the board holds as fetched at [at]. */
    private fun seed(board: SportsBoard, at: Long, replace: Boolean) {
        for ((key, list) in board.today) seedPut(replace, Feed.Scoreboard(key, tomorrow = false), FeedState(fetchedAt = at, attemptedAt = at, matches = list))
        for ((key, list) in board.tomorrow) seedPut(replace, Feed.Scoreboard(key, tomorrow = true), FeedState(fetchedAt = at, attemptedAt = at, matches = list))
        for ((key, summary) in board.summaries) seedPut(replace, Feed.Summary(key), FeedState(fetchedAt = at, attemptedAt = at, matches = listOf(summary.match)))
        for (key in board.standings.keys) seedPut(replace, Feed.Standings(key), FeedState(fetchedAt = at, attemptedAt = at))
        for (key in board.rankings.keys) seedPut(replace, Feed.Rankings(key), FeedState(fetchedAt = at, attemptedAt = at))
    }

    /** Writes the board through a temporary file, so a half-written cache is never read. */
    private fun saveCache() {
        val board = _board.value
        runCatching {
            cacheFile.parentFile?.mkdirs()
            val tmp = File(cacheFile.parentFile, "$CACHE_FILE.tmp")
            tmp.writeText(SportsCacheJson.write(board))
            // renameTo can fail when the target exists on some platforms. Deleting first leaves a
            // short moment with no cache file.
            if (!tmp.renameTo(cacheFile)) {
                cacheFile.delete()
                tmp.renameTo(cacheFile)
            }
        }.onFailure { Log.w(TAG, "cache write failed: ${it.javaClass.simpleName}") }
    }

    // Demands and in-flight fetches are untouched; a fetch finishing after this writes into the
    // emptied board.
    private fun drop() {
        states.clear()
        cacheLoaded = false
        // The cache stays on disk and is read again on the next demand.
        _board.value = SportsBoard()
    }

    private companion object {
        const val TAG = "OwnTV-Sports"
        const val DROP_AFTER_MS = 5 * 60_000L
        const val MIN_WAIT_MS = 1000L
        const val CACHE_DIR = "sports"
        const val CACHE_FILE = "board.json"

        /** ESPN's days roll in Eastern time. */
        val ESPN_ZONE: ZoneId = ZoneId.of("America/New_York")
    }
}

/** One settled fetch of a rebuild pass: counts it and publishes the progress. */
internal fun runRebuildStep(repository: SportsRepository, done: Ref.IntRef, total: Ref.IntRef) {
    repository._rebuild.value = RebuildState.Running(++done.element, total.element)
}

internal suspend fun matchSummaryAsync(
    match: Match, repository: SportsRepository, board: SportsBoard, done: Ref.IntRef, total: Ref.IntRef,
) = repository.summaryPair(match, board) { runRebuildStep(repository, done, total) }

internal suspend fun tableAsync(
    league: League, repository: SportsRepository, board: SportsBoard, done: Ref.IntRef, total: Ref.IntRef,
) = repository.standingsPair(league, board) { runRebuildStep(repository, done, total) }

internal suspend fun rankingAsync(
    league: League, repository: SportsRepository, board: SportsBoard, done: Ref.IntRef, total: Ref.IntRef,
) = repository.rankingPair(league, board) { runRebuildStep(repository, done, total) }
