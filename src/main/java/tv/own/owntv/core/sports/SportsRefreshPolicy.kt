package tv.own.owntv.core.sports

import tv.own.owntv.core.sports.model.Match
import tv.own.owntv.core.sports.model.MatchState

/**
 * Pure live-refresh decision logic — from the elapsed time and what is known
 * about each feed, it answers which feeds are due now, when the next one
 * wakes, and when to pause. No Android types and no clock reads ([now] is always
 * passed in).
 */
class SportsRefreshPolicy {

    /** Which demanded feeds are due at [now], the earliest future wake, and
     *  whether a pause still holds. */
    fun plan(
        demands: Set<Demand>,
        followed: Set<String>,
        feeds: Map<Feed, FeedState>,
        now: Long,
        liveRefreshSeconds: Int = DEFAULT_LIVE_SECONDS,
        pausedUntil: Long = 0L,
    ): RefreshPlan {
        val wake = wakes(demands, followed, feeds, now, liveSeconds(liveRefreshSeconds) * 1_000L)
        // With no demanded feed to wake, the plan is empty and carries no next time, even while a
        // pause holds.
        if (wake.isEmpty()) return RefreshPlan(emptySet(), null)
        // While a pause holds, nothing is refreshed; the plan reports when it ends.
        if (pausedUntil > now) return RefreshPlan(emptySet(), pausedUntil, true)
        val due = wake.filterValues { it <= now }.keys
        // Null when every wake is already due.
        val next = wake.values.filter { it > now }.minOrNull()
        return RefreshPlan(due, next)
    }

    /** The 403/429 reaction — hold for [PAUSE_MS] from [now]. Null for any
     *  other code. */
    fun pauseAfter(code: Int, now: Long): Long? = when (code) {
        403, 429 -> now + PAUSE_MS
        else -> null
    }

    /** Whether the roster rebuild is due, under [mode]. MANUAL never; APP_START
     *  unless [startedThisRun]; the timed modes when their interval has elapsed.
     *  A changed following (or no rebuild yet) makes it due regardless. After a
     *  failed attempt ([triedAt] later than [rebuiltAt]) the next one waits
     *  [REBUILD_RETRY_MS]. */
    fun rebuildDue(
        mode: AutoRebuild,
        followed: Set<String>,
        rebuiltAt: Long?,
        builtFor: Set<String>?,
        triedAt: Long?,
        startedThisRun: Boolean,
        now: Long,
    ): Boolean {
        if (mode == AutoRebuild.MANUAL) return false
        val last = failedAt(rebuiltAt, triedAt)
        // A recent failed attempt blocks the rebuild for 5 minutes, even when the following has
        // changed.
        if (last != null && now - last < REBUILD_RETRY_MS) return false
        // A different following means this content belongs to different teams —
        // a changed following rebuilds regardless of age, unless tried just now.
        if (rebuiltAt != null && builtFor == followed) return when (mode) {
            // APP_START rebuilds at most once per run.
            AutoRebuild.APP_START -> !startedThisRun
            else -> now - rebuiltAt >= hoursOf(mode) * HOUR_MS
        }
        return true
    }

    /** The alarm moments of the rebuild schedule: the next regular due time —
     *  only for the timed modes, from the last rebuild — and, after a failed
     *  attempt, its retry window. */
    fun rebuildWakes(
        mode: AutoRebuild,
        rebuiltAt: Long?,
        triedAt: Long?,
    ): List<Long> {
        if (mode == AutoRebuild.MANUAL) return emptyList()
        // APP_START has 0 hours, so it gets no regular wake. The `!!` is only reached when
        // `rebuiltAt` is non-null.
        val regular = hoursOf(mode).takeIf { it > 0 && rebuiltAt != null }
            ?.let { rebuiltAt!! + it * HOUR_MS }
        val retry = failedAt(rebuiltAt, triedAt)?.let { it + REBUILD_RETRY_MS }
        return listOfNotNull(regular, retry)
    }

    /** The last attempt when it came after the last success, else null. */
    private fun failedAt(rebuiltAt: Long?, triedAt: Long?): Long? =
        triedAt?.takeIf { rebuiltAt == null || it > rebuiltAt }

    /** Each demanded feed's own next wake. */
    private fun wakes(
        demands: Set<Demand>,
        followed: Set<String>,
        feeds: Map<Feed, FeedState>,
        now: Long,
        liveMs: Long,
    ): Map<Feed, Long> {
        val out = HashMap<Feed, Long>()
        fun want(feed: Feed, want: Want) {
            val wake = wakeAt(feeds[feed], want, now) ?: return
            // When several demands want the same feed, the earliest wake wins.
            out[feed] = minOf(out[feed] ?: wake, wake)
        }
        fun leagueWant(key: String) {
            val past = feeds[Feed.Scoreboard(key)]?.matches ?: emptyList()
            // Both scoreboards inform the decision, but only the plain scoreboard feed is
            // scheduled.
            val upcoming = feeds[Feed.Scoreboard(key, true)]?.matches ?: emptyList()
            val known = past + upcoming
            when {
                // With nothing live and no future kickoff, the league's scoreboard gets no wake at
                // all.
                isLive(known, now) -> want(Feed.Scoreboard(key), Want.Every(liveMs))
                else -> nextKickoff(known, now)
                    ?.let { want(Feed.Scoreboard(key), Want.At(it)) }
            }
        }
        fun tableWant(key: String) {
            val league = SportsCatalog.league(key) ?: return
            if (SportsWindow.hasTable(league)) want(Feed.Standings(key), Want.Once)
        }
        for (demand in demands) when (demand) {
            // Browse demands have no single league — fan out over the following.
            Demand.Hub, Demand.HomeRow, Demand.Calendar, Demand.Leagues ->
                followed.forEach(::leagueWant)
            is Demand.LeaguePage -> {
                leagueWant(demand.leagueKey)
                tableWant(demand.leagueKey)
                // Leagues with a ranking read it once.
                SportsCatalog.league(demand.leagueKey)
                    ?.takeIf(SportsWindow::hasRanking)
                    ?.let { want(Feed.Rankings(demand.leagueKey), Want.Once) }
            }
            // A team page follows its league's scoreboards plus the table — a
            // table only where that league actually has one.
            is Demand.TeamPage -> {
                leagueWant(demand.leagueKey)
                tableWant(demand.leagueKey)
            }
            // A match page follows the timeline: live → live cadence, otherwise once.
            is Demand.MatchPage -> {
                val summary = Feed.Summary(demand.match.key)
                // The summary feed's own match takes precedence over the snapshot carried by the
                // demand.
                val known = feeds[summary]?.matches?.firstOrNull() ?: demand.match
                want(
                    summary,
                    if (isLive(listOf(known), now)) Want.Every(liveMs) else Want.Once,
                )
            }
            // The player sheet follows its match on the league scoreboard: live
            // cadence while live, a wake at a future kickoff, otherwise once.
            is Demand.PlayerScore -> {
                val feed = Feed.Scoreboard(demand.match.feed)
                // The scoreboard's current copy of this match takes precedence over the demand's
                // snapshot.
                val known = feeds[feed]?.matches?.firstOrNull { it.key == demand.match.key }
                    ?: demand.match
                when {
                    isLive(listOf(known), now) -> want(feed, Want.Every(liveMs))
                    known.state == MatchState.PRE && known.startMs > now ->
                        want(feed, Want.At(known.startMs))
                    else -> want(feed, Want.Once)
                }
            }
        }
        return out
    }

    /**
     * The next moment a feed is worth reading: failures override everything
     * (back-off from [BACKOFF_MS]); otherwise the demand's own rule decides; the
     * [MIN_AGE_MS] guard then keeps a feed from being re-read in a burst. Null
     * when a one-off read has already been made.
     */
    private fun wakeAt(state: FeedState?, want: Want, now: Long): Long? {
        val attempted = state?.attemptedAt
        val raw = when {
            state != null && attempted != null && state.failures > 0 ->
                attempted + BACKOFF_MS[minOf(state.failures, BACKOFF_MS.size) - 1]
            // This check comes before the never-read case, so a feed wanted at a future kickoff
            // waits even if it has never been read.
            want is Want.At -> want.time
            attempted == null -> now                          // never read: due now
            // The cadence counts from the last successful fetch and falls back to the last attempt
            // when nothing was fetched.
            want is Want.Every -> (state?.fetchedAt ?: attempted) + want.ms
            else -> return null                               // Once, already read
        }
        // The burst guard also applies to back-off and fixed-time wakes. A kickoff that is already
        // past, with an attempt 3 s ago, still waits until that attempt plus 10 s.
        return if (attempted == null) raw else maxOf(raw, attempted + MIN_AGE_MS)
    }

    private sealed interface Want {
        data object Once : Want
        data class Every(val ms: Long) : Want
        data class At(val time: Long) : Want
    }

    companion object {
        const val DEFAULT_LIVE_SECONDS = 30

        /** Allowed live cadences; other values snap back to [DEFAULT_LIVE_SECONDS]. */
        val LIVE_SECONDS_CHOICES = listOf(30, 60, 90, 120)

        /** Coerces a persisted live cadence onto the offered choices. */
        fun liveSeconds(setting: Int): Int =
            if (setting in LIVE_SECONDS_CHOICES) setting else DEFAULT_LIVE_SECONDS

        /** Rebuild interval in hours; 0 for the untimed modes. */
        fun hoursOf(mode: AutoRebuild): Int = when (mode) {
            AutoRebuild.H1 -> 1
            AutoRebuild.H2 -> 2
            AutoRebuild.H4 -> 4
            AutoRebuild.H8 -> 8
            AutoRebuild.APP_START, AutoRebuild.MANUAL -> 0
        }

        private const val HOUR_MS = 60 * 60 * 1_000L

        /** A PRE match that started less than this ago still counts as live. */
        const val LATE_START_MS = 3 * 60 * 60 * 1_000L
        /** No read younger than this — burst guard. */
        const val MIN_AGE_MS = 10_000L
        /** The pause after 403/429. */
        const val PAUSE_MS = 15 * 60 * 1_000L
        /** Minimum distance between a failed rebuild attempt and the next one. */
        const val REBUILD_RETRY_MS = 5 * 60 * 1_000L

        val BACKOFF_MS = longArrayOf(30_000, 60_000, 120_000, 300_000)

        /**
         * A PRE match counts as live from its start for under 3 hours. With a start at 10:00, it
         * is live at 12:59 but not at 13:00.
         */
        fun isLive(matches: List<Match>, now: Long): Boolean = matches.any {
            it.state == MatchState.IN ||
                (it.state == MatchState.PRE && it.startMs <= now &&
                    now - it.startMs < LATE_START_MS)
        }

        fun nextKickoff(matches: List<Match>, now: Long): Long? =
            matches.filter { it.state == MatchState.PRE && it.startMs > now }
                .minOfOrNull { it.startMs }
    }
}
