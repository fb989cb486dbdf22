package tv.own.owntv.core.sports

import android.util.Log
import java.io.File
import java.time.Instant
import java.time.LocalDate
import java.time.YearMonth
import java.time.ZoneId
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import tv.own.owntv.core.sports.model.League
import tv.own.owntv.core.sports.model.Match
import tv.own.owntv.core.sports.model.Sport

/**
 * The Sports tab's schedule for followed leagues, one league month at a time.
 *
 * Every request goes from [source] through the shared [gate]. Months are cached in memory and
 * on disk; [CalendarRules] decides which months or days are due for a fetch and builds the view.
 *
 * One background scope with injected dispatcher and clock; fetch and write failures are logged by
 * exception class only. State is memory plus cache files, no database. Entry points: [month]
 * drives viewing, [markStale] forces refetching from today on, [savedMatchesOf] backs the team
 * cards. This class only schedules, caches and publishes.
 */
class SportsCalendar(
    private val source: SportsSource,
    private val gate: SportsGate,
    private val board: kotlinx.coroutines.flow.Flow<SportsBoard>,
    private val followed: kotlinx.coroutines.flow.Flow<Set<String>>,
    private val refreshDays: kotlinx.coroutines.flow.Flow<Int>,
    dataDir: File,
    private val scope: CoroutineScope,
    dispatcher: CoroutineDispatcher = Dispatchers.Default,
    private val clock: () -> Long = { System.currentTimeMillis() },
    private val zone: () -> ZoneId = { ZoneId.systemDefault() },
) {
    /** One unit of source work: a whole month, or one day of a league the source lists
     *  per day. */
    internal data class Fetch(val slot: Slot, val day: LocalDate?)

    // Every mutable field here (watchers, loaded, inFlight, rechecked, dropJob) is touched only
    // from code on this one-at-a-time dispatcher, so none of them needs a lock.
    private val serial = dispatcher.limitedParallelism(1)

    private val dir = File(File(dataDir, CACHE_DIR), CALENDAR_DIR)
    private var watchers = 0
    private var dropJob: Job? = null

    /** Parsed months, mirrored on disk; an absent entry means nothing saved (yet). */
    internal val saved = MutableStateFlow<Map<Slot, SavedMonth>>(emptyMap())

    private val failed = MutableStateFlow<Set<Fetch>>(emptySet())
    private val running = MutableStateFlow<Set<Fetch>>(emptySet())

    /** Slots probed against disk (including absent files, so nothing is read twice). */
    private val loaded = HashSet<Slot>()

    private val inFlight = HashMap<Fetch, Job>()

    /** One scheduled sports month as rendered. */
    fun month(leagueKeys: Set<String>, month: YearMonth, focus: LocalDate? = null): Flow<CalendarMonth> = flow {
        // Only followed leagues contribute columns and fetches; followed is read once per collection.
        val follow = followed.first()
        // Keeps the order of leagueKeys and drops keys the catalog does not know.
        val leagues = leagueKeys.filter { it in follow }.mapNotNull { SportsCatalog.league(it) }
        val shown = leagues.mapTo(HashSet()) { Slot(it.key, month) }
        // For example, 3 days gives 259_200_000 ms.
        val refreshMs = refreshDays.first() * DAY_MS
        // The watch is released however the collection ends. NonCancellable lets the block run to
        // the end; withContext can still throw on return, which the finally then catches.
        try {
            withContext(NonCancellable + serial) {
                watchers++
                dropJob?.cancel()
                // The neighboring months are loaded from disk as well.
                for (league in leagues) for (slot in listOf(month.minusMonths(1), month, month.plusMonths(1))) {
                    load(Slot(league.key, slot))
                }
                val now = clock()
                val today = Instant.ofEpochMilli(now).atZone(zone()).toLocalDate()
                for (league in leagues) {
                    val slot = Slot(league.key, month)
                    val cached = saved.value[slot]
                    // Tells the rules whether this slot already had fetches started since the last
                    // drop.
                    val missing = CalendarRules.due(league, month, cached, today, zone(), refreshMs, now, Slot(league.key, month) in rechecked, focus)
                    if (missing.isNotEmpty()) rechecked.add(slot)
                    missing.forEach { start(Fetch(slot, it), league) }
                }
            }
            emitAll(
                combine(saved, failed, running, board) { s, f, r, b ->
                    val days = CalendarRules.view(month, leagues, s, b, zone())
                    CalendarMonth(month, days, seasonStart(leagues, month, s), status(shown, s, f, r, days.isNotEmpty()))
                }.distinctUntilChanged(),
            )
        } finally {
            // NonCancellable lets the watcher release run even when the collector was cancelled.
            // Without it, withContext would throw before closed() runs and the count would never
            // drop.
            withContext(NonCancellable + serial) { closed() }
        }
    }

    /** Marks every saved month from the current one on as stale: month fetch times drop to 0 and
     *  day pulls from today on are forgotten, so the next view fetches them again. */
    fun markStale() {
        scope.launch(serial) {
            val today = Instant.ofEpochMilli(clock()).atZone(zone()).toLocalDate()
            // Load every month on disk first, so months not viewed yet are reset too.
            dir.listFiles().orEmpty().mapNotNull { slotOf(it.name) }.forEach { load(it) }
            saved.value.keys.filter { it.month >= YearMonth.from(today) }.forEach {
                // A null fetch time stays null. Any other value becomes 0, which is older than any
                // refresh window. Day pulls before today are kept.
                put(it) { m -> m!!.copy(fetchedAt = m.fetchedAt?.let { 0L }, days = m.days.filterKeys { day -> day < today }) }
            }
        }
    }

    /** A team's matches across every saved month of its sport, read from the cache only;
     *  nothing is fetched. */
    internal suspend fun savedMatchesOf(sport: Sport, teamId: String): List<Match> = withContext(serial) {
        dir.listFiles().orEmpty().mapNotNull { slotOf(it.name) }
            .filter { it.leagueKey.startsWith(sport.path + "/") }.forEach { load(it) }
        saved.value.values.flatMap { it.matches }
            .filter { it.sport == sport && it.competitors.any { c -> c.team.id == teamId } }
    }

    /** The earliest season start saved for any of the leagues in this month or its neighbors,
     *  as a local date; null when none is known. */
    internal fun seasonStart(leagues: List<League>, month: YearMonth, s: Map<Slot, SavedMonth>): LocalDate? {
        // For each league, takes the first season start found in this month, then the next, then
        // the previous. The earliest across leagues wins.
        val starts = leagues.mapNotNull { league ->
            listOf(month, month.plusMonths(1), month.minusMonths(1)).firstNotNullOfOrNull { s[Slot(league.key, it)]?.seasonStart }
        }
        return starts.minOrNull()?.let { Instant.ofEpochMilli(it).atZone(zone()).toLocalDate() }
    }

    /** Counts only months the view actually shows: a failed fetch of a neighbor month must never
     *  turn a stored, rendered month into an offline banner. A failure shows as offline (with the
     *  oldest save time) while something is still shown, otherwise as failed. */
    internal fun status(
        shown: Set<Slot>,
        s: Map<Slot, SavedMonth>,
        f: Set<Fetch>,
        r: Set<Fetch>,
        anything: Boolean,
    ): CalendarStatus {
        // Failures of months outside shown, such as neighbors, are ignored.
        val failing = f.map { it.slot }.filterTo(HashSet()) { it in shown }
        if (failing.isNotEmpty()) {
            // Prefers the oldest save among the failing shown months, else the oldest among all
            // shown ones.
            val saved = failing.mapNotNull { s[it]?.savedAt }.minOrNull() ?: shown.mapNotNull { s[it]?.savedAt }.minOrNull()
            return if (saved != null && anything) CalendarStatus.Offline(saved) else CalendarStatus.Failed
        }
        return if (r.any { it.slot in shown }) CalendarStatus.Loading else CalendarStatus.Ready
    }

    internal fun start(fetch: Fetch, league: League) {
        // A fetch with an equal slot and day already underway is not started again.
        if (fetch in inFlight) return
        // Marked running before launch so the view can show Loading at once.
        running.update { it + fetch }
        inFlight[fetch] = scope.launch(serial) {
            try {
                val at = clock()
                val day = fetch.day
                if (day == null) {
                    // A whole-month fetch replaces the saved matches; a day fetch merges into them.
                    val m = gate.call { source.month(league, fetch.slot.month) }
                    put(fetch.slot) {
                        // Keeps the previous season start when the source reports none.
                        SavedMonth(m?.matches.orEmpty(), at, seasonStart = m?.seasonStartMs ?: it?.seasonStart)
                    }
                } else {
                    val found = gate.call { source.scoreboard(league, day) }
                    val gained = found.mapTo(HashSet()) { it.key }
                    put(fetch.slot) {
                        SavedMonth(
                            matches = it?.matches.orEmpty().filterNot { old -> old.key in gained } + found,
                            days = it?.days.orEmpty() + (day to at),
                        )
                    }
                }
                failed.update { it - fetch }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // -1 marks failures that carry no HTTP code.
                val code = (e as? SportsHttpException)?.code ?: -1
                Log.w(TAG, "calendar fetch failed code=$code error=${e.javaClass.simpleName}")
                failed.update { it + fetch }
            } finally {
                // Runs on serial too. Removing the entry lets a later view retry the same fetch.
                inFlight.remove(fetch)
                running.update { it - fetch }
            }
        }
    }

    internal fun closed() {
        watchers--
        if (watchers > 0) return
        // After the last view closes, memory is kept for 300_000 ms (five minutes). A new month()
        // collection cancels this job first.
        dropJob = scope.launch(serial) {
            delay(DROP_AFTER_MS)
            saved.value = emptyMap()
            failed.value = emptySet()
            loaded.clear()
            rechecked.clear()
        }
    }

    internal val rechecked = HashSet<Slot>()

    // Disk: parsed lazily per slot, mirrored into [saved], always written whole via temp file
    // and rename.

    private fun fileOf(slot: Slot) = File(dir, "${slot.leagueKey.replace('/', '_')}_${slot.month}$JSON")

    private fun slotOf(name: String): Slot? {
        if (!name.endsWith(JSON)) return null
        val core = name.removeSuffix(JSON)
        // YearMonth.toString gives "yyyy-MM", seven characters for four-digit years, so the month
        // sits at the end of the name.
        val month = runCatching { YearMonth.parse(core.takeLast(7)) }.getOrNull() ?: return null
        // Drops the seven month characters plus their leading underscore. The first underscore
        // then becomes the slash again, so a key with a single '/' round-trips through fileOf.
        val leagueKey = core.dropLast(8).replaceFirst('_', '/')
        return if ('/' in leagueKey) Slot(leagueKey, month) else null
    }

    internal fun load(slot: Slot) {
        // A slot is marked even when its file is absent, so disk is probed at most once until the
        // drop clears loaded.
        if (!loaded.add(slot)) return
        if (slot in saved.value) return
        runCatching {
            val file = fileOf(slot)
            if (file.isFile) read(file.readText()) else null
        }.getOrNull()?.let { cached -> saved.update { if (slot in it) it else it + (slot to cached) } }
    }

    private fun put(slot: Slot, change: (SavedMonth?) -> SavedMonth) {
        val updated = change(saved.value[slot])
        saved.update { it + (slot to updated) }
        runCatching {
            dir.mkdirs()
            val file = fileOf(slot)
            val tmp = File(dir, "${file.name}.tmp")
            tmp.writeText(write(updated))
            // The rename can fail when the target already exists. In that case the old file is
            // deleted and the rename is tried once more.
            if (!tmp.renameTo(file)) {
                file.delete()
                tmp.renameTo(file)
            }
        }.onFailure { Log.w(TAG, "calendar write failed: ${it.javaClass.simpleName}") }
    }

    companion object {
        private const val TAG = "OwnTV-Sports"
        private const val CACHE_DIR = "sports"
        private const val CALENDAR_DIR = "calendar"
        private const val JSON = ".json"
        private const val VERSION = 1

        /** How long saved months stay in memory after the last view closes. */
        private const val DROP_AFTER_MS = 300_000L
        const val DAY_MS = 86_400_000L

        @Throws(JSONException::class)
        fun write(m: SavedMonth): String = JSONObject()
            .put("v", VERSION).putOpt("at", m.fetchedAt).putOpt("ss", m.seasonStart)
            .put("d", JSONObject().apply { m.days.forEach { (day, at) -> put(day.toString(), at) } })
            .put("m", JSONArray().apply { m.matches.forEach { put(SportsCacheJson.matchJson(it)) } })
            .toString()

        /** Null instead of throwing on anything not written under [VERSION] or not parseable: a
         *  stale file loads nothing rather than crashing the calendar. */
        fun read(text: String): SavedMonth? {
            return runCatching {
                val o = JSONObject(text)
                // A missing "v" reads as 0, so unversioned files load nothing.
                if (o.optInt("v") != VERSION) return null
                val days = o.optJSONObject("d")
                val array = o.optJSONArray("m")
                SavedMonth(
                    matches = if (array == null) emptyList()
                    else (0 until array.length()).mapNotNull { i -> array.optJSONObject(i)?.let(SportsCacheJson::matchFromJson) },
                    fetchedAt = if (o.has("at")) o.getLong("at") else null,
                    days = days?.let { d -> d.keys().asSequence().associate { LocalDate.parse(it) to d.getLong(it) } }.orEmpty(),
                    seasonStart = if (o.has("ss")) o.getLong("ss") else null,
                )
            }.getOrNull()
        }
    }
}
