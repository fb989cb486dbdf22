/*
 * Sorts trending items by the previous comparator first and uses snapshot position only to break
 * its ties.
 */
package tv.own.owntv.core.home

/**
 * Tie-breaker after [previous]: snapshot position ascending.
 */
internal class PositionTieBreaker(
    private val previous: Comparator<TrendingHomeItem>,
) : Comparator<TrendingHomeItem> {
    override fun compare(a: TrendingHomeItem, b: TrendingHomeItem): Int {
        val p = previous.compare(a, b)
        if (p != 0) return p
        // Lower position sorts earlier, so position 2 comes before 5.
        return a.snapshot.position.compareTo(b.snapshot.position)
    }
}
