package tv.own.owntv.core.sports

/** A named entry with a short abbreviation and a match count. */
data class Played(
    val name: String,
    val abbreviation: String = "",
    val count: Int = 0,
)
