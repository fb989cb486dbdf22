/*
 * Converts a whole SportsBoard to a compact JSON string and back, using short keys. Each model
 * type has a pair of private overloads with the same name: one takes the model and builds a
 * JSONObject, the other takes a JSONObject and rebuilds the model with the same keys, so any key
 * change must be made on both sides. write fills the root in one chain. read checks the version
 * first, then rebuilds each section, skipping a damaged summary, table, ranking or feed match; a
 * failure at root level makes read return null. Nullable fields are written with putOpt, so a null
 * leaves no key, and readers turn a missing key back into null or a default.
 */
package tv.own.owntv.core.sports

import org.json.JSONArray
import org.json.JSONObject
import tv.own.owntv.core.sports.model.Broadcast
import tv.own.owntv.core.sports.model.Competitor
import tv.own.owntv.core.sports.model.FormGame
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

/**
 * JSON serialization of the whole [SportsBoard] for the cache. Format `v3`:
 * hand-rolled on `org.json`, with short field names (`k`, `f`, `t0`…).
 */
internal object SportsCacheJson {

    /**
     * read rejects any root whose "v" differs from this value, so changing the layout without
     * bumping it would feed new-format text to old readers or the reverse.
     */
    private const val VERSION = 3

    /**
     * Sections go under short root keys: "today" and "tomorrow" hold feed maps, "sum" holds match
     * summaries, "tab" holds standings and "rk" holds rankings, each keyed by its board map key.
     * "end" maps match ids to timestamps.
     */
    fun write(board: SportsBoard): String {
        // putOpt drops "at" and "for" when rebuiltAt or builtFor is null, and read treats the
        // missing key as null. builtFor is written as an array in its iteration order.
        val root = JSONObject()
            .put("v", VERSION)
            .putOpt("at", board.rebuiltAt)
            .putOpt("for", board.builtFor?.let { url -> JSONArray(url.toList()) })
            .put("end", JSONObject().apply {
                // Each match id becomes a key holding its long timestamp. read calls getLong on
                // every key, so a non-number here fails the whole read.
                board.endedAt.forEach { (matchId, at) -> put(matchId, at) }
            })
            .put("today", feeds(board.today))
            .put("tomorrow", feeds(board.tomorrow))
            .put("sum", JSONObject().apply {
                board.summaries.forEach { (matchId, summary) ->
                    put(matchId, summary(summary))
                }
            })
            .put("tab", JSONObject().apply {
                board.standings.forEach { (leagueKey, table) ->
                    put(leagueKey, table(table))
                }
            })
            .put("rk", JSONObject().apply {
                board.rankings.forEach { (leagueKey, ranking) ->
                    put(leagueKey, ranking(ranking))
                }
            })
        // The result is a single JSON string, which read accepts back.
        return root.toString()
    }

    /** Returns null for unknown versions or unreadable text; unreadable entries are skipped. */
    fun read(text: String): SportsBoard? = runCatching {
        // Text that is not a JSON object throws here, and runCatching turns that into a null
        // board.
        val root = JSONObject(text)
        // optInt yields 0 when "v" is missing, so a root with no version is rejected like any
        // other mismatch.
        if (root.optInt("v") != VERSION) return@runCatching null
        // Summaries, tables and rankings are each wrapped in their own runCatching, so one bad
        // entry is dropped while the others load. The "for", "end" and "at" reads are not wrapped,
        // so a bad value there discards the whole board. builtFor goes into a linked set: array
        // order is kept and duplicate strings collapse into one.
        SportsBoard(
            today = feeds(root.optJSONObject("today")),
            tomorrow = feeds(root.optJSONObject("tomorrow")),
            summaries = root.optJSONObject("sum").entries { runCatching { summary(it) }.getOrNull() },
            standings = root.optJSONObject("tab").entries { runCatching { table(it) }.getOrNull() },
            rankings = root.optJSONObject("rk").entries { runCatching { ranking(it) }.getOrNull() },
            builtFor = root.optJSONArray("for")?.let { arr ->
                (0 until arr.length()).mapTo(linkedSetOf()) { arr.getString(it) }
            },
            endedAt = root.optJSONObject("end")
                ?.let { obj -> obj.keys().asSequence().associateWith { obj.getLong(it) } }
                .orEmpty(),
            rebuiltAt = if (root.has("at")) root.getLong("at") else null,
        )
    }.getOrNull()

    /**
     * Builds a map from an optional JSON object by running read on each value that is itself an
     * object. Keys whose value is not an object, or for which read returns null, are left out. A
     * null receiver gives an empty map.
     */
    private fun <T : Any> JSONObject?.entries(read: (JSONObject) -> T?): Map<String, T> {
        if (this == null) return emptyMap()
        // Keeps entries in the order keys() returns them.
        val out = LinkedHashMap<String, T>()
        keys().forEach { key ->
            optJSONObject(key)?.let(read)?.let { out[key] = it }
        }
        return out
    }

    // -- Match summary ------------------------------------------------------

    private fun summary(s: MatchSummary): JSONObject = JSONObject()
        .put("m", match(s.match))
        .put("tl", JSONArray().apply {
            // Timeline events are written with the same event helper that Match.events uses, so
            // both share one layout.
            s.timeline.forEach { event -> put(event(event)) }
        })
        .put("st", JSONArray().apply {
            // Stat values are kept as strings on both sides. The reader uses getString for all
            // four, so a missing field fails the whole summary.
            s.stats.forEach { stat ->
                put(JSONObject().put("n", stat.name).put("l", stat.label)
                    .put("h", stat.home).put("a", stat.away))
            }
        })
        .put("lu", JSONArray().apply {
            // Each lineup goes out as an array of starters and an array of bench players, both
            // built by player.
            s.lineups.forEach { lineup ->
                put(JSONObject().put("tm", lineup.teamId).putOpt("f", lineup.formation)
                    .put("s", JSONArray().apply { lineup.starters.forEach { put(player(it)) } })
                    .put("b", JSONArray().apply { lineup.bench.forEach { put(player(it)) } }))
            }
        })
        .put("fo", JSONObject().apply {
            // Form is keyed by team id, and each team holds an array of its past games.
            s.form.forEach { (teamId, games) ->
                put(teamId, JSONArray().apply {
                    games.forEach { game ->
                        put(JSONObject().put("t", game.startMs).put("r", game.result)
                            .put("o", game.opponent).put("h", game.home).put("s", game.score))
                    }
                })
            }
        })

    /**
     * Only the match under "m" is required. Its absence, or any failing getX inside timeline,
     * stats, lineups or form, throws out of this method, and read then drops the whole summary
     * rather than the single item.
     */
    private fun summary(o: JSONObject): MatchSummary = MatchSummary(
        match = match(o.getJSONObject("m")),
        timeline = objects(o.optJSONArray("tl")).map { event(it) },
        stats = objects(o.optJSONArray("st")).map { stat ->
            StatLine(stat.getString("n"), stat.getString("l"),
                stat.getString("h"), stat.getString("a"))
        },
        lineups = objects(o.optJSONArray("lu")).map { lineup ->
            Lineup(
                teamId = lineup.getString("tm"),
                formation = lineup.optStringOrNull("f"),
                starters = objects(lineup.optJSONArray("s")).map { player(it) },
                bench = objects(lineup.optJSONArray("b")).map { player(it) },
            )
        },
        form = o.optJSONObject("fo")
            ?.let { map ->
                map.keys().asSequence().associateWith { teamId ->
                    objects(map.optJSONArray(teamId)).map { game ->
                        FormGame(game.getLong("t"), game.getString("r"), game.getString("o"),
                            game.getBoolean("h"), game.getString("s"))
                    }
                }
            }
            .orEmpty(),
    )

    /**
     * The subbed-in and subbed-out flags are only written when true, which keeps most player
     * objects small. The reader's optBoolean turns a missing flag back into false.
     */
    private fun player(p: LineupPlayer): JSONObject = JSONObject()
        .put("n", p.name).putOpt("j", p.jersey).putOpt("p", p.position)
        .apply { if (p.subbedIn) put("in", true) }
        .apply { if (p.subbedOut) put("out", true) }

    /**
     * Only the name is required; a missing jersey or position becomes null.
     */
    private fun player(o: JSONObject): LineupPlayer = LineupPlayer(
        name = o.getString("n"),
        jersey = o.optStringOrNull("j"),
        position = o.optStringOrNull("p"),
        subbedIn = o.optBoolean("in"),
        subbedOut = o.optBoolean("out"),
    )

    // -- Standings ----------------------------------------------------------

    private fun table(t: StandingsTable): JSONObject = JSONObject()
        .put("k", t.leagueKey)
        .put("g", JSONArray().apply {
            // Each group keeps its name and its rows in list order.
            t.groups.forEach { group ->
                put(JSONObject().put("n", group.name)
                    .put("r", JSONArray().apply {
                        // The goal difference is written as a string and read back with getString,
                        // unlike the other columns, which are ints.
                        group.rows.forEach { row ->
                            put(JSONObject().put("rk", row.rank).put("tm", team(row.team))
                                .put("p", row.played).put("w", row.won).put("d", row.drawn)
                                .put("l", row.lost).put("f", row.scored)
                                .put("a", row.conceded).put("gd", row.difference)
                                .put("pt", row.points).putOpt("no", row.note))
                        }
                    }))
            }
        })

    /**
     * Every numeric column is read with getInt, so one missing or non-numeric cell throws. read
     * then drops the whole league table.
     */
    private fun table(o: JSONObject): StandingsTable = StandingsTable(
        leagueKey = o.getString("k"),
        groups = objects(o.optJSONArray("g")).map { group ->
            StandingsGroup(group.getString("n"),
                objects(group.optJSONArray("r")).map { row ->
                    StandingsRow(
                        rank = row.getInt("rk"), team = team(row.getJSONObject("tm")),
                        played = row.getInt("p"), won = row.getInt("w"), drawn = row.getInt("d"),
                        lost = row.getInt("l"), scored = row.getInt("f"),
                        conceded = row.getInt("a"), difference = row.getString("gd"),
                        points = row.getInt("pt"), note = row.optStringOrNull("no"),
                    )
                })
        },
    )

    // -- Rankings -----------------------------------------------------------

    private fun ranking(r: Ranking): JSONObject = JSONObject()
        .put("k", r.leagueKey)
        .put("g", JSONArray().apply {
            // The group kind is stored by its enum constant name.
            r.groups.forEach { group ->
                put(JSONObject().put("n", group.kind.name)
                    .put("r", JSONArray().apply {
                        group.rows.forEach { row ->
                            put(JSONObject().put("rk", row.rank)
                                .put("tm", team(row.team)).put("pt", row.points))
                        }
                    }))
            }
        })

    /**
     * RankingKind.valueOf throws on a name it does not know, for example after a constant is
     * renamed. The whole ranking is then dropped by read.
     */
    private fun ranking(o: JSONObject): Ranking = Ranking(
        leagueKey = o.getString("k"),
        groups = objects(o.optJSONArray("g")).map { group ->
            RankingGroup(
                RankingKind.valueOf(group.getString("n")),
                objects(group.optJSONArray("r")).map { row ->
                    RankingRow(row.getInt("rk"), team(row.getJSONObject("tm")), row.getInt("pt"))
                },
            )
        },
    )

    // -- Feeds + matches ----------------------------------------------------

    private fun feeds(map: Map<String, List<Match>>): JSONObject = JSONObject().apply {
        // Each feed key maps to an array of serialized matches.
        map.forEach { (feedKey, matches) ->
            put(feedKey, JSONArray().apply { matches.forEach { put(match(it)) } })
        }
    }

    /**
     * Unlike summaries, the failure unit here is the single match: a match that cannot be parsed
     * is removed from its feed and the rest of the feed survives. A feed key whose value is not an
     * array still yields an empty list.
     */
    private fun feeds(o: JSONObject?): Map<String, List<Match>> {
        if (o == null) return emptyMap()
        val out = LinkedHashMap<String, List<Match>>()
        o.keys().forEach { feedKey ->
            out[feedKey] = objects(o.optJSONArray(feedKey)).mapNotNull { runCatching { match(it) }.getOrNull() }
        }
        return out
    }

    /** Serializes a single match. */
    internal fun matchJson(m: Match): JSONObject = match(m)

    /**
     * Returns null instead of throwing when any required match field is missing or an enum name
     * does not match.
     */
    internal fun matchFromJson(o: JSONObject): Match? = runCatching { match(o) }.getOrNull()

    /**
     * Sport and state are stored by enum name. The clock object is omitted entirely when the match
     * has no clock.
     */
    private fun match(m: Match): JSONObject = JSONObject()
        .put("id", m.id).put("sp", m.sport.name).put("f", m.feed)
        .put("ls", m.leagueSlug).put("ln", m.leagueName).put("t0", m.startMs)
        .put("st", m.state.name).put("tx", m.statusText).put("ti", m.title)
        .putOpt("sub", m.subtitle).putOpt("ve", m.venue)
        .putOpt("ck", m.clock?.let { clock ->
            JSONObject().put("d", clock.display).put("p", clock.period)
                .putOpt("ov", clock.overs).apply {
                    // The half-time flag is only written when set; it reads back as false otherwise.
                    if (clock.halfTime) put("ht", true)
                }
        })
        .put("c", JSONArray().apply { m.competitors.forEach { put(competitor(it)) } })
        .put("b", JSONArray().apply {
            m.broadcasts.forEach { bc -> put(JSONObject().put("n", bc.name).putOpt("m", bc.market)) }
        })
        .put("e", JSONArray().apply { m.events.forEach { put(event(it)) } })

    /**
     * id, sport, feed, league slug and name, start time and state are required. Status text, title
     * and the clock's display and period fall back to optString and optInt defaults when absent.
     */
    private fun match(o: JSONObject): Match = Match(
        id = o.getString("id"),
        sport = Sport.valueOf(o.getString("sp")),
        feed = o.getString("f"),
        leagueSlug = o.getString("ls"),
        leagueName = o.getString("ln"),
        startMs = o.getLong("t0"),
        state = MatchState.valueOf(o.getString("st")),
        statusText = o.optString("tx"),
        title = o.optString("ti"),
        subtitle = o.optStringOrNull("sub"),
        venue = o.optStringOrNull("ve"),
        clock = o.optJSONObject("ck")?.let { clock ->
            MatchClock(clock.optString("d"), clock.optInt("p"),
                clock.optStringOrNull("ov"), clock.optBoolean("ht"))
        },
        competitors = objects(o.optJSONArray("c")).map { competitor(it) },
        broadcasts = objects(o.optJSONArray("b")).map { bc ->
            Broadcast(bc.getString("n"), bc.optStringOrNull("m"))
        },
        events = objects(o.optJSONArray("e")).map { event(it) },
    )

    /**
     * The winner is tri-state. putOpt leaves out "w" for null, so the reader can tell null apart
     * from false. The same applies to the score value and each period's tiebreak.
     */
    private fun competitor(c: Competitor): JSONObject = JSONObject()
        .put("tm", team(c.team)).put("h", c.home).putOpt("w", c.winner)
        .putOpt("s", c.score?.let { score ->
            JSONObject().put("t", score.text).putOpt("v", score.value)
                .put("p", JSONArray().apply {
                    // Periods are written in list order, and each one has a value plus an optional
                    // tiebreak.
                    score.periods.forEach { period ->
                        put(JSONObject().put("v", period.value).putOpt("tb", period.tiebreak))
                    }
                })
        })

    /**
     * A missing "h" reads as false. A score, when present, must have its text "t", and each period
     * must have an int "v".
     */
    private fun competitor(o: JSONObject): Competitor = Competitor(
        team = team(o.getJSONObject("tm")),
        home = o.optBoolean("h"),
        winner = if (o.has("w")) o.getBoolean("w") else null,
        score = o.optJSONObject("s")?.let { s ->
            Score(s.getString("t"), if (s.has("v")) s.getInt("v") else null,
                objects(s.optJSONArray("p")).map { period ->
                    PeriodScore(period.getInt("v"), if (period.has("tb")) period.getInt("tb") else null)
                })
        },
    )

    /**
     * The athlete flag is always written. Location, logo and country are omitted when null.
     */
    private fun team(t: Team): JSONObject = JSONObject()
        .put("id", t.id).put("n", t.name).put("sn", t.shortName)
        .put("ab", t.abbreviation).putOpt("lo", t.location).putOpt("img", t.logoUrl)
        .put("at", t.isAthlete).putOpt("co", t.country)

    /**
     * shortName falls back to the name when "sn" is absent. Because getString("n") is evaluated as
     * the fallback argument, a team with no name throws before either field is used.
     */
    private fun team(o: JSONObject): Team = Team(
        id = o.getString("id"),
        name = o.getString("n"),
        shortName = o.optString("sn", o.getString("n")),
        abbreviation = o.optString("ab"),
        location = o.optStringOrNull("lo"),
        logoUrl = o.optStringOrNull("img"),
        isAthlete = o.optBoolean("at"),
        country = o.optStringOrNull("co"),
    )

    /**
     * The players list is written as a plain string array through JSONArray's collection
     * constructor.
     */
    private fun event(e: MatchEvent): JSONObject = JSONObject()
        .put("k", e.kind.name).put("m", e.minute).putOpt("tm", e.teamId)
        .put("p", JSONArray(e.players)).putOpt("tx", e.text)

    /**
     * Only the kind is required. A missing players array gives an empty list, and missing team id
     * or text gives null.
     */
    private fun event(o: JSONObject): MatchEvent = MatchEvent(
        kind = MatchEvent.Kind.valueOf(o.getString("k")),
        minute = o.optString("m"),
        teamId = o.optStringOrNull("tm"),
        players = o.optJSONArray("p")?.let { arr ->
            (0 until arr.length()).map { arr.getString(it) }
        }.orEmpty(),
        text = o.optStringOrNull("tx"),
    )

    /**
     * Treats both an absent key and a JSON null as null, whereas optString would return a default
     * instead.
     */
    private fun JSONObject.optStringOrNull(key: String): String? =
        if (has(key) && !isNull(key)) getString(key) else null

    /**
     * Shared by every reader to walk arrays. A null array gives an empty list, and elements that
     * are not objects are skipped silently rather than failing the parent.
     */
    private fun objects(arr: JSONArray?): List<JSONObject> {
        if (arr == null) return emptyList()
        return (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }
    }
}
