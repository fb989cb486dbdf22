package tv.own.owntv.core.sports

import org.json.JSONObject

import tv.own.owntv.core.sports.model.Match
import tv.own.owntv.core.sports.model.MatchEvent
import tv.own.owntv.core.sports.model.MatchState

/**
 * The per-match fields alerts are compared on: state, numeric scores, cricket
 * wickets (parsed from "152/4" style score text via [wickets]), the red-card
 * count and the half-time flag.
 */
data class AlertSnapshot(
    val state: MatchState,
    val home: Int?,
    val away: Int?,
    /** Cricket wickets, null when the score text has none. */
    val homeWickets: Int?,
    val awayWickets: Int?,
    val redCards: Int,
    val halfTime: Boolean,
) {
    /**
     * putOpt leaves out null fields, so fromJson restores them as null, not 0.
     */
    fun toJson(): JSONObject = JSONObject()
        .put("s", state.name)
        .putOpt("h", home)
        .putOpt("a", away)
        .putOpt("hw", homeWickets)
        .putOpt("aw", awayWickets)
        .put("r", redCards)
        .put("ht", halfTime)

    companion object {
        // halfTime is false when there is no clock.
        fun of(m: Match): AlertSnapshot = AlertSnapshot(
            state = m.state,
            home = m.home?.score?.value,
            away = m.away?.score?.value,
            homeWickets = m.home?.score?.text?.let(::wickets),
            awayWickets = m.away?.score?.text?.let(::wickets),
            redCards = m.events.count { it.kind == MatchEvent.Kind.RED_CARD },
            halfTime = m.clock?.halfTime == true,
        )

        // A missing "s" or a state name unknown to MatchState makes valueOf throw, and that yields
        // null.
        fun fromJson(o: JSONObject): AlertSnapshot? = runCatching {
            AlertSnapshot(
                state = MatchState.valueOf(o.getString("s")),
                home = o.optIntOrNull("h"),
                away = o.optIntOrNull("a"),
                homeWickets = o.optIntOrNull("hw"),
                awayWickets = o.optIntOrNull("aw"),
                redCards = o.optInt("r"),
                halfTime = o.optBoolean("ht"),
            )
        }.getOrNull()

        // The has() check keeps an absent key null; optInt alone would return 0, so a missing
        // score would read as 0.
        private fun JSONObject.optIntOrNull(k: String): Int? = if (has(k)) optInt(k) else null

        /** "289/5 (47.3)" → 5. Null when there's no slash or no digits after it. */
        internal fun wickets(text: String): Int? =
            text.substringAfterLast('/', "").takeWhile { it.isDigit() }.toIntOrNull()
    }
}
