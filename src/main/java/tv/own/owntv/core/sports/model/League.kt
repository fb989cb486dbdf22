package tv.own.owntv.core.sports.model

/**
 * A competition scoreboard. [slug] is the league path segment (e.g.
 * "nba", "eng.1"); [sport] selects the endpoint sport.
 */
data class League(
    val sport: Sport,
    val slug: String,
    val name: String,
    val abbreviation: String = name,
    val country: String? = null,
    /** True when a standings table is expected for this league. */
    val hasTable: Boolean = true,
) {
    /** App-wide stable key, unique across sports. */
    val key: String get() = keyOf(sport, slug)

    /**
     * Prefixing the sport path keeps equal slugs from different sports apart, and lets callers
     * without a League build the same key.
     */
    companion object {
        fun keyOf(sport: Sport, slug: String) = "${sport.path}/$slug"
    }
}
