package tv.own.owntv.core.metadata

/** One title of the service's trending list: its rank over all pages, its type ("movie", "tv") and its id. */
data class TrendingCandidate(
    val trendingRank: Int,
    val type: String,
    val tmdbId: Long,
)
