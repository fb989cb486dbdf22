package tv.own.owntv.core.sync

import kotlin.comparisons.compareValues

/**
 * Orders pairs by their first (integer) component, ascending.
 */
class PairFirstComparator : Comparator<Pair<Int, *>> {
    /**
     * Only the first component is compared; pairs with equal firsts compare as 0, whatever their
     * second.
     */
    override fun compare(a: Pair<Int, *>, b: Pair<Int, *>): Int = compareValues(a.first, b.first)
}
