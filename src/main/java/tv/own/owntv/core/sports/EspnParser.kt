/*
 * Turns ESPN JSON response bodies into the app's sports models: scoreboards, match summaries,
 * standings, rankings, team schedules and team lists. Each public entry point parses the body with
 * org.json and walks its arrays through `objects`. Events go to a per-sport builder (teamMatch,
 * tennisMatches, racingSessions, mmaCard, cricketMatch), and these share the competitor, team,
 * broadcast, venue, state and time helpers. Per-item parsing sits inside runCatching, so a
 * malformed event, entry or row is dropped and the rest of the list survives, while a body that is
 * not a JSON object still throws from the JSONObject constructor. The object holds no mutable
 * state; its only fields are the logo size constant and two cricket score regexes.
 */
package tv.own.owntv.core.sports

import java.time.Instant
import java.time.OffsetDateTime
import java.time.format.DateTimeFormatter
import org.json.JSONArray
import org.json.JSONObject
import tv.own.owntv.core.sports.model.Broadcast
import tv.own.owntv.core.sports.model.Competitor
import tv.own.owntv.core.sports.model.FormGame
import tv.own.owntv.core.sports.model.League
import tv.own.owntv.core.sports.model.Lineup
import tv.own.owntv.core.sports.model.LineupPlayer
import tv.own.owntv.core.sports.model.Match
import tv.own.owntv.core.sports.model.MatchClock
import tv.own.owntv.core.sports.model.MatchEvent
import tv.own.owntv.core.sports.model.MatchState
import tv.own.owntv.core.sports.model.MatchSummary
import tv.own.owntv.core.sports.model.PeriodScore
import tv.own.owntv.core.sports.model.Ranking
import tv.own.owntv.core.sports.model.RankingGroup
import tv.own.owntv.core.sports.model.RankingKind
import tv.own.owntv.core.sports.model.RankingRow
import tv.own.owntv.core.sports.model.Score
import tv.own.owntv.core.sports.model.Sport
import tv.own.owntv.core.sports.model.StandingsGroup
import tv.own.owntv.core.sports.model.StandingsRow
import tv.own.owntv.core.sports.model.StandingsTable
import tv.own.owntv.core.sports.model.StatLine
import tv.own.owntv.core.sports.model.Team

/** Pure transformation from ESPN JSON payloads to our models. */
object EspnParser {

    /**
     * Builds one league's scoreboard. The display name comes from the first `leagues` entry and
     * falls back to league.name when that is absent or empty. Events are dispatched by sport: a
     * tennis event expands into one match per competition, a racing event into one per session,
     * and an MMA card collapses into a single match. Every other sport, cricket included, uses the
     * event's first competition. Any exception while building an event drops only that event.
     */
    fun scoreboard(league: League, body: String): List<Match> {
        val root = JSONObject(body)
        val name = root.optJSONArray("leagues")?.optJSONObject(0)?.optString("name")
            ?.ifEmpty { null }
            ?: league.name
        // A missing `events` array yields an empty list, not an error.
        val events = root.optJSONArray("events") ?: return emptyList()
        return objects(events).flatMap { ev ->
            runCatching {
                when (league.sport) {
                    Sport.TENNIS -> tennisMatches(league, ev)
                    Sport.RACING -> racingSessions(league, name, ev)
                    Sport.MMA -> listOf(mmaCard(league, name, ev))
                    else -> listOf(
                        teamMatch(
                            league.sport, league.key, league.slug, name, ev,
                            ev.getJSONArray("competitions").getJSONObject(0),
                        )
                    )
                }
            }.getOrElse { emptyList() }
        }
    }

    /** `season.startDate` of the first league, or null when it is absent or unparsable. */
    fun seasonStart(body: String): Long? {
        // The path is leagues[0].season.startDate. An empty string becomes null and returns before
        // parsing, and a string that time() cannot read as an ISO offset date-time is turned into
        // null by runCatching.
        val str = JSONObject(body).optJSONArray("leagues")?.optJSONObject(0)
            ?.optJSONObject("season")?.optString("startDate")?.ifEmpty { null } ?: return null
        return runCatching { time(str) }.getOrNull()
    }

    /** Cricket matches from the all-sports header feed; events that fail to parse are skipped. */
    fun cricketHeader(league: League, body: String): List<Match> {
        val root = JSONObject(body)
        // This feed nests leagues under sports[0]. Each league entry supplies its own slug
        // (falling back to id) and short name (falling back to name), so each match keeps the
        // sub-league it came from, while all of them carry the caller's league key as feed.
        val leagues = root.optJSONArray("sports")?.optJSONObject(0)?.optJSONArray("leagues")
            ?: return emptyList()
        return objects(leagues).flatMap { feed ->
            val feedSlug = feed.optString("slug").ifEmpty { feed.optString("id") }
            val name = feed.optString("shortName").ifEmpty { feed.optString("name") }
            objects(feed.optJSONArray("events")).mapNotNull { e ->
                runCatching { cricketMatch(league.key, feedSlug, name, e) }.getOrNull()
            }
        }
    }

    /** Upgrades a row with the richer `summary` payload. The caller's match is the fallback
     *  if the summary is unusable. */
    fun summary(match: Match, body: String): MatchSummary {
        val root = JSONObject(body)
        val competition = root.optJSONObject("header")?.optJSONArray("competitions")?.optJSONObject(0)
        // The match is rebuilt from header.competitions[0] through teamMatch, with a synthetic
        // event that holds only the caller's id and title, so the id and title stay the same.
        // Because that event has no date, a competition without a date makes teamMatch throw, and
        // runCatching then leaves refreshed null.
        var refreshed = competition?.let { comp ->
            runCatching {
                teamMatch(
                    match.sport, match.feed, match.leagueSlug, match.leagueName,
                    JSONObject().put("id", match.id).put("name", match.title),
                    comp,
                )
            }.getOrNull()?.let { row ->
                if (row.sport != Sport.CRICKET) return@let row
                // For cricket, each side's score text is parsed again by cricketScore. For
                // example, "245/6 (48.2 ov)" becomes text "245/6" with runs 245. The overs come
                // from the last side whose text carries an overs marker.
                val values = row.competitors.map { it.score?.text ?: "" }
                val statusSummary = comp.optJSONObject("status")?.optString("summary") ?: ""
                val competitorList = row.competitors.zip(values) { c, v -> c.copy(score = cricketScore(v)) }
                // Cricket clocks have an empty display and halfTime false. The period keeps the
                // value teamMatch read, or 0.
                val clock = MatchClock("", row.clock?.period ?: 0, cricketOvers(values), false)
                row.copy(
                    statusText = statusSummary.ifEmpty { row.statusText },
                    clock = clock,
                    competitors = competitorList,
                )
            }
        }
        // Title, subtitle, venue, broadcasts and events always come from the caller's row.
        refreshed = refreshed
            ?.copy(title = match.title, subtitle = match.subtitle, venue = match.venue,
                broadcasts = match.broadcasts, events = match.events)
            ?: match
        // Key events go through timelineEvent; unrecognised types are dropped.
        val events = objects(root.optJSONArray("keyEvents")).mapNotNull(::timelineEvent)
        val stats = stats(root.optJSONObject("boxscore")?.optJSONArray("teams"))
        val lineups = objects(root.optJSONArray("rosters")).map(::lineup)
        // Form is keyed by team id. Entries without a team id are skipped, and when an id repeats,
        // toMap keeps the later entry.
        val form = objects(root.optJSONArray("lastFiveGames")).mapNotNull { entry ->
            val teamId = entry.optJSONObject("team")?.optString("id")
                ?.ifEmpty { null } ?: return@mapNotNull null
            teamId to objects(entry.optJSONArray("events")).mapNotNull(::formGame)
        }.toMap()
        // The refreshed row is the caller's own row, untouched, when the header is missing or
        // failed to parse.
        return MatchSummary(refreshed, events, stats, lineups, form)
    }

    /**
     * Returns null unless both gameResult and the opponent's displayName are non-empty. A gameDate
     * that cannot be parsed gives kickoff 0 rather than dropping the game.
     */
    private fun formGame(e: JSONObject): FormGame? {
        val result = e.optString("gameResult").ifEmpty { return null }
        val opponent = e.optJSONObject("opponent")?.optString("displayName")
            ?.ifEmpty { null } ?: return null
        val kickoff = runCatching {
            var raw = e.optString("gameDate")
            // A 17-character stamp has the shape YYYY-MM-DDTHH:MMZ. Its trailing Z is replaced by
            // ":00Z" so the string carries seconds before Instant.parse reads it.
            if (raw.length == 17) raw = raw.dropLast(1) + ":00Z"   // stamp without seconds
            Instant.parse(raw).toEpochMilli()
        }.getOrDefault(0L)
        // home is true unless atVs is exactly "@", so a missing atVs counts as home.
        return FormGame(kickoff, result, opponent,
            home = e.optString("atVs") != "@", score = e.optString("score"))
    }

    /**
     * A non-empty `children` array gives one group per child, named by the child. Otherwise the
     * root itself is the single group, named by the root's name, or by league.name only when the
     * key is absent. Groups left with no parsable rows are removed.
     */
    fun standings(league: League, body: String): StandingsTable {
        val root = JSONObject(body)
        val children = root.optJSONArray("children")
        val groups = if (children != null && children.length() > 0) {
            objects(children).map { StandingsGroup(it.optString("name"), rows(it.optJSONObject("standings"))) }
        } else {
            listOf(StandingsGroup(root.optString("name", league.name), rows(root.optJSONObject("standings"))))
        }
        return StandingsTable(league.key, groups.filter { it.rows.isNotEmpty() })
    }

    fun racingStandings(league: League, body: String): Ranking {
        val root = JSONObject(body)
        // Each child becomes a ranking group built from standings.entries, with each entry's stats
        // looked up by their `name`.
        val groups = objects(root.optJSONArray("children")).mapNotNull { child ->
            val entries = objects(child.optJSONObject("standings")?.optJSONArray("entries"))
            // A row needs either an athlete, with an empty fallback id, or a team object. Without
            // either, getJSONObject throws and the row is dropped. championshipPts is preferred
            // over points, and both values are truncated to Int. Rows are sorted by rank, so a
            // missing rank of 0 sorts first.
            val rows = entries.mapNotNull { e ->
                runCatching {
                    val stats = objects(e.optJSONArray("stats")).associateBy { it.optString("name") }
                    RankingRow(
                        rank = stats["rank"]?.optDouble("value", 0.0)?.toInt() ?: 0,
                        team = e.optJSONObject("athlete")?.let { a -> athlete(a, "") }
                            ?: team(e.getJSONObject("team")),
                        points = (stats["championshipPts"] ?: stats["points"])
                            ?.optDouble("value", 0.0)?.toInt() ?: 0,
                    )
                }.getOrNull()
            }.sortedBy { it.rank }
            // The kind is DRIVERS if any entry has an athlete key, even when that entry's row was
            // dropped. A child with no surviving rows contributes no group.
            val kind = if (entries.any { it.has("athlete") }) RankingKind.DRIVERS
                else RankingKind.CONSTRUCTORS
            if (rows.isNotEmpty()) RankingGroup(kind, rows) else null
        }
        return Ranking(league.key, groups)
    }

    /** Player rankings from the first table in `rankings`; an empty table yields no groups. */
    fun tennisRankings(league: League, body: String): Ranking {
        // Each entry needs `current` and an athlete id, both read with strict getters, so an entry
        // missing either is dropped. The country here comes from flagAltText, unlike athlete(),
        // which reads flag.alt. Rows keep payload order and are not sorted.
        val root = JSONObject(body)
        val ranks = root.optJSONArray("rankings")?.optJSONObject(0)?.optJSONArray("ranks")
        val rows = objects(ranks).mapNotNull { entry ->
            runCatching {
                val athlete = entry.getJSONObject("athlete")
                RankingRow(
                    rank = entry.getInt("current"),
                    team = Team(
                        id = athlete.getString("id"),
                        name = athlete.optString("displayName"),
                        shortName = athlete.optString("shortName").ifEmpty { athlete.optString("displayName") },
                        isAthlete = true,
                        country = athlete.optString("flagAltText").ifEmpty { null },
                    ),
                    points = entry.optDouble("points", 0.0).toInt(),
                )
            }.getOrNull()
        }
        return Ranking(league.key, if (rows.isEmpty()) emptyList()
            else listOf(RankingGroup(RankingKind.PLAYERS, rows)))
    }

    /** A team's matches from its schedule payload. Each event carries its own league, so the
     *  match is attributed to that league and keyed with [League.keyOf]. */
    fun teamSchedule(sport: Sport, body: String): List<Match> {
        val events = objects(JSONObject(body).optJSONArray("events"))
        // An event without a league object or a league slug becomes null and is skipped.
        return events.mapNotNull { event ->
            runCatching {
                val payloadLeague = event.optJSONObject("league") ?: return@runCatching null
                val slug = payloadLeague.optString("slug").ifEmpty { return@runCatching null }
                val name = payloadLeague.optString("name").ifEmpty { slug }
                // The schedule nests the score as an object; teamMatch reads it as a string.
                val competition = event.getJSONArray("competitions").getJSONObject(0)
                // This changes the competition JSON in place: each score object is replaced by its
                // displayValue string before teamMatch reads it with optString. A score that is
                // already a string is left as is, because optJSONObject returns null for it.
                objects(competition.optJSONArray("competitors")).forEach { c ->
                    c.optJSONObject("score")?.let { c.put("score", it.optString("displayValue")) }
                }
                teamMatch(sport, League.keyOf(sport, slug), slug, name, event, competition)
            }.getOrNull()
        }
    }

    /**
     * Reads sports[0].leagues[0].teams, where each item wraps a `team` object. Wrappers without
     * one are skipped. Each wrapped team must carry an id, since team() reads it with getString
     * and nothing here catches the exception.
     */
    fun teams(body: String): List<Team> {
        val root = JSONObject(body)
        val league = root.optJSONArray("sports")?.optJSONObject(0)
            ?.optJSONArray("leagues")?.optJSONObject(0) ?: return emptyList()
        return objects(league.optJSONArray("teams")).mapNotNull {
            it.optJSONObject("team")?.let(::team)
        }
    }

    // ----- events -----

    private fun teamMatch(
        sport: Sport, feed: String, feedSlug: String, feedName: String,
        event: JSONObject, c: JSONObject,
    ): Match {
        // Requires a status object and an event id. The start time comes from the competition
        // date, or from the event date when that is empty. halfTime is true only when the status
        // type name equals STATUS_HALFTIME. Callers wrap this call in runCatching.
        val status = c.getJSONObject("status")
        return Match(
            id = event.getString("id"),
            sport = sport,
            feed = feed,
            leagueSlug = feedSlug,
            leagueName = feedName,
            startMs = time(c.optString("date").ifEmpty { event.getString("date") }),
            state = state(status),
            statusText = statusText(status),
            title = event.optString("name"),
            clock = MatchClock(
                display = status.optString("displayClock"),
                period = status.optInt("period"),
                halfTime = status.optJSONObject("type")?.optString("name") == "STATUS_HALFTIME",
            ),
            competitors = objects(c.optJSONArray("competitors")).map { competitor(it, sport) },
            venue = venueOf(c.optJSONObject("venue")),
            broadcasts = broadcasts(c),
            events = objects(c.optJSONArray("details")).mapNotNull(::detailEvent),
        )
    }

    private fun tennisMatches(feed: League, tour: JSONObject): List<Match> {
        // The tournament name is the event name, or the feed name when that is empty. Each
        // grouping lists competitions, and each competition becomes one match.
        val tournament = tour.optString("name").ifEmpty { feed.name }
        return objects(tour.optJSONArray("groupings")).flatMap { gp ->
            val court = gp.optJSONObject("grouping")?.optString("displayName").orEmpty()
            objects(gp.optJSONArray("competitions")).mapNotNull { c ->
                runCatching {
                    // The title joins player names with " v ". The subtitle joins the non-empty
                    // grouping name and round name with " · ", for example "A · Round 1", and is
                    // null when both are empty. The clock carries only the period.
                    val players = objects(c.optJSONArray("competitors")).map { cp ->
                        competitor(cp, Sport.TENNIS)
                    }
                    val status = c.getJSONObject("status")
                    Match(
                        id = c.getString("id"),
                        sport = Sport.TENNIS,
                        feed = feed.key,
                        leagueSlug = feed.slug,
                        leagueName = tournament,
                        startMs = time(c.getString("date")),
                        state = state(status),
                        statusText = statusText(status),
                        title = players.joinToString(" v ") { it.team.name },
                        subtitle = listOf(court, c.optJSONObject("round")?.optString("displayName")
                            .orEmpty()).filter { it.isNotEmpty() }.joinToString(" · ").ifEmpty { null },
                        clock = MatchClock("", status.optInt("period")),
                        competitors = players,
                        broadcasts = broadcasts(c),
                    )
                }.getOrNull()
            }
        }
    }

    private fun racingSessions(feed: League, feedName: String, e: JSONObject): List<Match> {
        val eventId = e.getString("id")
        // Each competition is one session. Its id is the event id plus the competition's position,
        // giving "E-0", "E-1" and so on, and positions are counted even for sessions that fail and
        // are dropped.
        return objects(e.optJSONArray("competitions")).mapIndexedNotNull { idx, c ->
            runCatching {
                val status = c.getJSONObject("status")
                Match(
                    id = "$eventId-$idx",
                    sport = Sport.RACING,
                    feed = feed.key,
                    leagueSlug = feed.slug,
                    leagueName = feedName,
                    startMs = time(c.getString("date")),
                    state = state(status),
                    statusText = statusText(status),
                    title = e.optString("name"),
                    subtitle = c.optJSONObject("type")?.optString("abbreviation")?.ifEmpty { null },
                    competitors = objects(c.optJSONArray("competitors"))
                        .sortedBy { it.optInt("order") }.take(3).map { competitor(it, Sport.RACING) },
                    venue = venueOf(e.optJSONObject("circuit")),
                    broadcasts = broadcasts(c),
                )
            }.getOrNull()
        }
    }

    /**
     * The card's main fight is the last competition, and the start time comes from the first. An
     * empty competitions array makes last() throw, and scoreboard then drops the card.
     */
    private fun mmaCard(feed: League, feedName: String, e: JSONObject): Match {
        val fights = objects(e.getJSONArray("competitions"))
        val main = fights.last()
        val states = fights.map { state(it.getJSONObject("status")) }
        // One live fight makes the card IN. POST and CANCELLED each need every fight in that
        // state, and any other mix, such as [POST, POST, PRE], gives PRE.
        val aggregate = when {
            MatchState.IN in states -> MatchState.IN
            states.all { it == MatchState.POST } -> MatchState.POST
            states.all { it == MatchState.CANCELLED } -> MatchState.CANCELLED
            else -> MatchState.PRE
        }
        // The status text follows the first live fight, or the main fight when none is live.
        val liveOrMain = fights.firstOrNull { state(it.getJSONObject("status")) == MatchState.IN } ?: main
        return Match(
            id = e.getString("id"),
            sport = Sport.MMA,
            feed = feed.key,
            leagueSlug = feed.slug,
            leagueName = feedName,
            startMs = time(fights.first().optString("date").ifEmpty { e.getString("date") }),
            state = aggregate,
            statusText = statusText(liveOrMain.getJSONObject("status")),
            title = e.optString("name"),
            subtitle = main.optJSONObject("type")?.optString("abbreviation")?.ifEmpty { null },
            competitors = objects(main.optJSONArray("competitors"))
                .sortedBy { it.optInt("order") }.map { competitor(it, Sport.MMA) },
            venue = venueOf(main.optJSONObject("venue")),
            broadcasts = broadcasts(main),
        )
    }

    /** One event of the all-sports header feed; `fullStatus` wins over the compact status fields. */
    private fun cricketMatch(
        feed: String,
        feedSlug: String,
        feedName: String,
        e: JSONObject,
    ): Match {
        // The state comes from fullStatus.type.state, or from the compact `status` string when
        // fullStatus or its state is missing.
        val status = e.optJSONObject("fullStatus")
        val compactState = status?.optJSONObject("type")?.optString("state")?.ifEmpty { null }
            ?: e.optString("status")
        val competitors = objects(e.optJSONArray("competitors")).map { c ->
            val raw = c.optString("score")
            Competitor(
                team = Team(id = c.getString("id"), name = c.optString("displayName").ifEmpty { c.optString("name") },
                    shortName = c.optString("name").ifEmpty { c.optString("displayName") },
                    abbreviation = c.optString("abbreviation"), logoUrl = logo(c.optString("logo"))),
                home = c.optString("homeAway") == "home",
                winner = if (c.has("winner")) c.optBoolean("winner") else null,
                score = cricketScore(raw),
            )
        }
        // The raw score strings are in the same order as the competitors, since both lists come
        // from the same array through objects().
        val raw = objects(e.optJSONArray("competitors")).map { it.optString("score") }
        // A "post" state whose summary contains "abandon" in any case becomes CANCELLED. Any value
        // other than "in" or "post" is PRE.
        val state = when (compactState) {
            "in" -> MatchState.IN
            "post" -> if (status?.optString("summary").orEmpty().contains("abandon", true))
                MatchState.CANCELLED else MatchState.POST
            else -> MatchState.PRE
        }
        // The status text is fullStatus.summary when it is non-empty, otherwise the event's own
        // summary.
        return Match(
            id = e.getString("id"), sport = Sport.CRICKET, feed = feed, leagueSlug = feedSlug,
            leagueName = feedName, startMs = time(e.getString("date")), state = state,
            statusText = status?.optString("summary")?.ifEmpty { null } ?: e.optString("summary"),
            title = e.optString("name"), competitors = competitors,
            clock = MatchClock("", status?.optInt("period") ?: 0, cricketOvers(raw), false),
        )
    }

    /**
     * Everything before " (" is kept as the text, and the leading digits become runs. For example,
     * "180/4 (20 ov)" gives "180/4" and 180. Text that does not start with a digit gets null runs.
     */
    private fun cricketScore(raw: String): Score? {
        if (raw.isEmpty()) return null
        val summary = raw.substringBefore(" (").trim()
        return Score(summary, RUNS.find(raw)?.value?.toIntOrNull())
    }

    /**
     * The last side with a match wins. For example, ["245/6 (50 ov)", "120/3 (20.4/50 ov)"] gives
     * "20.4", and the result is null when no side matches.
     */
    private fun cricketOvers(values: List<String>): String? =
        values.mapNotNull { OVERS.find(it)?.groupValues?.get(1) }.lastOrNull()

    // ----- shared pieces -----

    private fun competitor(c: JSONObject, sport: Sport): Competitor {
        // A team object is preferred. Otherwise the athlete object is required, using the
        // competitor id as its fallback id.
        val team = c.optJSONObject("team")?.let(::team)
            ?: athlete(c.getJSONObject("athlete"), c.optString("id"))
        // Linescore values are truncated to Int, and a tiebreak is set only when that key is
        // present.
        val sets = objects(c.optJSONArray("linescores")).map {
            PeriodScore(it.optDouble("value", 0.0).toInt(),
                tiebreak = if (it.has("tiebreak")) it.optInt("tiebreak") else null)
        }
        val display = c.optString("score")
        // Non-empty score text is kept with its integer value when it parses. Without text, sets
        // 6, 4, 7 give the text "6 4 7" with no number. winner stays null when the key is absent
        // rather than false.
        val score = when {
            display.isNotEmpty() -> Score(display, display.toIntOrNull(), sets)
            sets.isNotEmpty() -> Score(sets.joinToString(" ") { it.value.toString() }, null, sets)
            else -> null
        }
        return Competitor(
            team = team,
            home = c.optString("homeAway") == "home",
            winner = if (c.has("winner")) c.optBoolean("winner") else null,
            score = if (sport == Sport.RACING) null else score,
        )
    }

    /**
     * The logo URL is the `logo` string, or logos[0].href when that is empty. Names fall back from
     * displayName to name, and shortName falls back to displayName.
     */
    private fun team(t: JSONObject): Team {
        val logos = t.optJSONArray("logos")
        val href = t.optString("logo").ifEmpty { logos?.optJSONObject(0)?.optString("href").orEmpty() }
        return Team(
            id = t.getString("id"),
            name = t.optString("displayName").ifEmpty { t.optString("name") },
            shortName = t.optString("shortDisplayName").ifEmpty { t.optString("displayName") },
            abbreviation = t.optString("abbreviation"),
            location = t.optString("location").ifEmpty { null },
            logoUrl = logo(href),
        )
    }

    /**
     * A missing or empty id takes fallbackId. The country comes from flag.alt.
     */
    private fun athlete(a: JSONObject, fallbackId: String): Team = Team(
        id = a.optString("id").ifEmpty { fallbackId },
        name = a.optString("displayName"),
        shortName = a.optString("shortName").ifEmpty { a.optString("displayName") },
        isAthlete = true,
        country = a.optJSONObject("flag")?.optString("alt")?.ifEmpty { null },
    )

    /**
     * geoBroadcasts wins. Entries need a media shortName, and the region is uppercased, or null
     * when empty. If any entry survives, the list is returned with duplicates removed by name,
     * keeping the first, and `broadcasts` is never read.
     */
    private fun broadcasts(c: JSONObject): List<Broadcast> {
        objects(c.optJSONArray("geoBroadcasts")).mapNotNull { b ->
            val media = b.optJSONObject("media") ?: return@mapNotNull null
            val name = media.optString("shortName").ifEmpty { return@mapNotNull null }
            Broadcast(name, b.optString("region").uppercase().ifEmpty { null })
        }.takeIf { it.isNotEmpty() }?.let { return it.distinctBy(Broadcast::name) }

        // In the fallback, every name listed in one broadcasts entry shares that entry's market as
        // its region. Empty names are skipped, and duplicates are removed by name.
        return objects(c.optJSONArray("broadcasts")).flatMap { b ->
            val region = b.optString("market").ifEmpty { null }
            val names = b.optJSONArray("names") ?: JSONArray()
            (0 until names.length()).mapNotNull { names.optString(it).ifEmpty { null }?.let { n -> Broadcast(n, region) } }
        }.distinctBy(Broadcast::name)
    }

    /**
     * Returns null without a venue or its fullName. Otherwise it returns name, city and country,
     * with repeated parts removed, so a name equal to its city appears once.
     */
    private fun venueOf(v: JSONObject?): String? {
        v ?: return null
        val name = v.optString("fullName").ifEmpty { return null }
        val city = v.optJSONObject("address")?.optString("city")?.ifEmpty { null }
        val country = v.optJSONObject("address")?.optString("country")?.ifEmpty { null }
        return listOfNotNull(name, city, country).distinct().joinToString(", ")
    }

    /**
     * The order matters, because own goals and penalties are also scoring plays. A scoring play
     * flagged as both ownGoal and penaltyKick counts as OWN_GOAL. Details that are neither scoring
     * plays nor cards return null.
     */
    private fun detailEvent(d: JSONObject): MatchEvent? {
        val kind = when {
            d.optBoolean("scoringPlay") && d.optBoolean("ownGoal") -> MatchEvent.Kind.OWN_GOAL
            d.optBoolean("scoringPlay") && d.optBoolean("penaltyKick") -> MatchEvent.Kind.PENALTY_GOAL
            d.optBoolean("scoringPlay") -> MatchEvent.Kind.GOAL
            d.optBoolean("redCard") -> MatchEvent.Kind.RED_CARD
            d.optBoolean("yellowCard") -> MatchEvent.Kind.YELLOW_CARD
            else -> return null
        }
        return MatchEvent(
            kind = kind,
            minute = d.optJSONObject("clock")?.optString("displayValue").orEmpty(),
            teamId = d.optJSONObject("team")?.optString("id"),
            players = objects(d.optJSONArray("athletesInvolved")).map { it.optString("displayName") },
        )
    }

    /**
     * A type starting with "penalty" counts as a goal only when scoringPlay is set. Otherwise it
     * matches no branch and returns null. Any type starting with "goal" is a GOAL.
     */
    private fun timelineEvent(e: JSONObject): MatchEvent? {
        val type = e.optJSONObject("type")?.optString("type").orEmpty()
        val kind = when {
            type == "own-goal" -> MatchEvent.Kind.OWN_GOAL
            type.startsWith("penalty") && e.optBoolean("scoringPlay") -> MatchEvent.Kind.PENALTY_GOAL
            type.startsWith("goal") -> MatchEvent.Kind.GOAL
            type == "yellow-card" -> MatchEvent.Kind.YELLOW_CARD
            type == "red-card" -> MatchEvent.Kind.RED_CARD
            type == "substitution" -> MatchEvent.Kind.SUBSTITUTION
            type == "kickoff" -> MatchEvent.Kind.KICKOFF
            type == "halftime" -> MatchEvent.Kind.HALF_TIME
            type == "end-regular-time" -> MatchEvent.Kind.FULL_TIME
            else -> return null
        }
        return MatchEvent(
            kind = kind,
            minute = e.optJSONObject("clock")?.optString("displayValue").orEmpty(),
            teamId = e.optJSONObject("team")?.optString("id"),
            players = objects(e.optJSONArray("participants")).mapNotNull {
                // Participants without an athlete object are dropped from the players list.
                it.optJSONObject("athlete")?.optString("displayName")
            },
            text = e.optString("text").ifEmpty { null },
        )
    }

    /**
     * Needs exactly two sides. The home side is the one marked home, or the first side. The away
     * side is the other object, compared by identity. Only stats present on both sides are kept,
     * in the home side's order.
     */
    private fun stats(teams: JSONArray?): List<StatLine> {
        val sides = objects(teams)
        if (sides.size != 2) return emptyList()
        val home = sides.firstOrNull { it.optString("homeAway") == "home" } ?: sides[0]
        val away = sides.first { it !== home }
        val awayBy = objects(away.optJSONArray("statistics")).associateBy { it.optString("name") }
        return objects(home.optJSONArray("statistics")).mapNotNull { s ->
            val name = s.optString("name")
            val other = awayBy[name] ?: return@mapNotNull null
            StatLine(name, s.optString("label"), s.optString("displayValue"), other.optString("displayValue"))
        }
    }

    /**
     * Players are tagged with their starter flag and then split into starters and bench, keeping
     * roster order. The team id is "" when missing.
     */
    private fun lineup(r: JSONObject): Lineup {
        val players = objects(r.optJSONArray("roster")).map { p ->
            val starter = p.optBoolean("starter")
            starter to LineupPlayer(
                name = p.optJSONObject("athlete")?.optString("displayName").orEmpty(),
                jersey = p.optString("jersey").ifEmpty { null },
                position = p.optJSONObject("position")?.optString("abbreviation")?.ifEmpty { null },
                subbedIn = p.optBoolean("subbedIn"),
                subbedOut = p.optBoolean("subbedOut"),
            )
        }
        return Lineup(
            teamId = r.optJSONObject("team")?.optString("id").orEmpty(),
            formation = r.optString("formation").ifEmpty { null },
            starters = players.filter { it.first }.map { it.second },
            bench = players.filterNot { it.first }.map { it.second },
        )
    }

    /**
     * statInt reads displayValue first, so "12" gives 12, and text like "-" falls back to the
     * numeric value. The goal difference stays as display text. An entry without a team or team id
     * is dropped, and a missing rank of 0 sorts first.
     */
    private fun rows(standings: JSONObject?): List<StandingsRow> = objects(standings?.optJSONArray("entries"))
        .mapNotNull { e ->
            runCatching {
                val stats = objects(e.optJSONArray("stats")).associateBy { it.optString("name") }
                // Display value first, numeric value as fallback.
                fun statInt(name: String): Int =
                    stats[name]?.let { it.optString("displayValue").toIntOrNull() ?: it.optDouble("value", 0.0).toInt() } ?: 0
                StandingsRow(
                    rank = statInt("rank"),
                    team = team(e.getJSONObject("team")),
                    played = statInt("gamesPlayed"),
                    won = statInt("wins"),
                    drawn = statInt("ties"),
                    lost = statInt("losses"),
                    scored = statInt("pointsFor"),
                    conceded = statInt("pointsAgainst"),
                    difference = stats["pointDifferential"]?.optString("displayValue").orEmpty(),
                    points = statInt("points"),
                    note = e.optJSONObject("note")?.optString("description")?.ifEmpty { null },
                )
            }.getOrNull()
        }.sortedBy { it.rank }

    /**
     * Name checks run before the state field, so a postponed or cancelled game whose state reads
     * "post" still gets POSTPONED or CANCELLED. A status without a type is PRE.
     */
    private fun state(status: JSONObject): MatchState {
        val type = status.optJSONObject("type") ?: return MatchState.PRE
        val name = type.optString("name")
        return when {
            name.contains("POSTPONED") -> MatchState.POSTPONED
            name.contains("CANCEL") || name.contains("ABANDON") -> MatchState.CANCELLED
            type.optString("state") == "in" -> MatchState.IN
            type.optString("state") == "post" -> MatchState.POST
            else -> MatchState.PRE
        }
    }

    /**
     * Uses shortDetail, then description, and gives an empty string when the status has no type.
     */
    private fun statusText(status: JSONObject): String =
        status.optJSONObject("type")?.let { it.optString("shortDetail").ifEmpty { it.optString("description") } }.orEmpty()

    /**
     * Accepts only ISO offset date-times and throws DateTimeParseException otherwise. Callers rely
     * on runCatching to drop the item.
     */
    private fun time(s: String): Long =
        OffsetDateTime.parse(s, DateTimeFormatter.ISO_OFFSET_DATE_TIME).toInstant().toEpochMilli()

    internal fun logo(url: String): String? {
        if (url.isEmpty()) return null
        // ESPN CDN images are routed through the combiner, resized to LOGO_PX square.
        val path = url.substringAfter("://a.espncdn.com", "")
        return if (path.isNotEmpty() && path.startsWith("/i/")) {
            "https://a.espncdn.com/combiner/i?img=$path&w=$LOGO_PX&h=$LOGO_PX"
        } else url
    }

    private const val LOGO_PX = 96
    /**
     * Matches the digits at the very start of a cricket score string.
     */
    private val RUNS = Regex("^\\d+")
    /**
     * Captures the overs figure inside the parentheses, with at most one decimal digit and an
     * optional "/limit", before " ov".
     */
    private val OVERS = Regex("\\((\\d+(?:\\.\\d)?)(?:/\\d+)? ov")
    /**
     * A null array gives an empty list, and elements that are not JSON objects are silently
     * skipped.
     */
    private fun objects(arr: JSONArray?): List<JSONObject> =
        if (arr == null) emptyList() else (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }
}
