/*
 * Orders trending items by ascending snapshot trending rank, so the lowest rank comes first.
 */
package tv.own.owntv.core.home

internal class TrendingRankComparatorB : Comparator<TrendingHomeItem> {
    override fun compare(a: TrendingHomeItem, b: TrendingHomeItem): Int =
        a.snapshot.trendingRank.compareTo(b.snapshot.trendingRank)
}
