package tv.own.owntv.core.trending

/** Where the trending row stands, as the home settings tell it. */
sealed interface TrendingAvailability {
    data object Building : TrendingAvailability
    data object MetadataDisabled : TrendingAvailability
    data object NoVodScope : TrendingAvailability
    data object Failed : TrendingAvailability
    data object WaitingForSync : TrendingAvailability
    /** Too few trending titles ([matched]) are in the playlists to publish a list. */
    data class BelowThreshold(val matched: Int) : TrendingAvailability
    /** [count] titles are shown; [refreshFailed] when the last refresh failed and the list before it stays. */
    data class Showing(val count: Int, val refreshFailed: Boolean = false) : TrendingAvailability
}
