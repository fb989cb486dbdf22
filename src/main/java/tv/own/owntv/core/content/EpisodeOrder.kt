package tv.own.owntv.core.content

/** How a series' seasons are ordered for viewing. */
object EpisodeOrder {
    /** The season a series opens on: the first regular season, else specials (0), else null when there are none. */
    fun openingSeason(seasons: List<Int>): Int? =
        seasons.filter { it > 0 }.minOrNull() ?: seasons.minOrNull()
}
