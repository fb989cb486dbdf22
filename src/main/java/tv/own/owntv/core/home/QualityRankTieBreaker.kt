/*
 * Extends a previous comparator: on ties, the item whose advertised quality has the higher home
 * quality rank sorts earlier.
 */
package tv.own.owntv.core.home

/**
 * Tie-breaker after [previous]: higher [HomeFeedReader.homeQualityRank] first.
 */
internal class QualityRankTieBreaker(
    private val previous: Comparator<TrendingHomeItem>,
    private val reader: HomeFeedReader,
) : Comparator<TrendingHomeItem> {
    override fun compare(a: TrendingHomeItem, b: TrendingHomeItem): Int {
        val p = previous.compare(a, b)
        if (p != 0) return p
        val aq = reader.homeQualityRank(a.snapshot.advertisedQuality)
        val bq = reader.homeQualityRank(b.snapshot.advertisedQuality)
        // Arguments are swapped for descending order, so ranks 3 and 1 put the rank-3 item first.
        return bq.compareTo(aq)
    }
}
