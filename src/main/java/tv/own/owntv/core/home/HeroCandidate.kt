package tv.own.owntv.core.home

/**
 * Hero candidate ordered by [engagedAt]; [resolve] loads the full [HeroItem].
 */
data class HeroCandidate(
    val engagedAt: Long,
    val resolve: suspend () -> HeroItem,
)
