package tv.own.owntv.core.sports.model

/** One match. [key] combines the league key and the match id. */
data class Match(
    val id: String,
    val sport: Sport,
    /** Provider that produced the row. */
    val feed: String,
    val leagueSlug: String,
    /** League display name. */
    val leagueName: String,
    val startMs: Long,
    val state: MatchState,
    /** "FT" / "45'" / "Stumps" / "Tea" … */
    val statusText: String,
    /** Headline: "Arsenal v West Ham" / "Lahore v Karachi". */
    val title: String,
    /** "Matchday 25" / "3rd T20I". */
    val subtitle: String? = null,
    val clock: MatchClock? = null,
    /** Home and away sides; without a home flag, the first is home and the second away. */
    val competitors: List<Competitor> = emptyList(),
    val venue: String? = null,
    val broadcasts: List<Broadcast> = emptyList(),
    val events: List<MatchEvent> = emptyList(),
) {
    /**
     * Prefixing the league key keeps equal match ids from different leagues apart.
     */
    val key: String get() = League.keyOf(sport, leagueSlug) + "#" + id
    /**
     * Falls back to the first competitor when none is flagged; null on an empty list.
     */
    val home: Competitor? get() = competitors.firstOrNull { it.home } ?: competitors.getOrNull(0)
    /**
     * Excluding the resolved home stops an unflagged first side from also being away; null with
     * fewer than two sides.
     */
    val away: Competitor? get() = competitors.firstOrNull { !it.home && it != home } ?: competitors.getOrNull(1)
    /**
     * Only IN counts as live.
     */
    val isLive: Boolean get() = state == MatchState.IN
}
