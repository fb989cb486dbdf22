package tv.own.owntv.core.sports.model

/** One recent result feeding a team's form strip. */
data class FormGame(
    val startMs: Long,
    val result: String,      // "W", "L" or "D"
    val opponent: String,    // "vs LAL" / "@ BOS"
    val home: Boolean,
    val score: String,       // "112-108"
)
