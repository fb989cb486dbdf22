package tv.own.owntv.core.home

/**
 * Tie-breaker after [previous]: order by [sourceRanks] when present, else [Int.MAX_VALUE]
 * for sources missing from the map.
 */
internal class SourceRankThenBy(
    private val previous: Comparator<TrendingHomeItem>,
    private val sourceRanks: Map<Long, Int>,
) : Comparator<TrendingHomeItem> {
    override fun compare(a: TrendingHomeItem, b: TrendingHomeItem): Int {
        val p = previous.compare(a, b)
        if (p != 0) return p
        // A missing source counts as Int.MAX_VALUE, so it never sorts before a ranked one.
        val ar = sourceRanks[a.snapshot.sourceId] ?: Int.MAX_VALUE
        val br = sourceRanks[b.snapshot.sourceId] ?: Int.MAX_VALUE
        return ar.compareTo(br)
    }
}
