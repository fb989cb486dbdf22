/*
 * A Grouping over string pairs keyed by each pair's second value, so aggregations such as
 * eachCount group by it. Each aggregation iterates the source again.
 */
package tv.own.owntv.core.sync

private class PairSecondGrouping(private val source: Iterable<Pair<String, String>>) : Grouping<Pair<String, String>, String> {
    override fun sourceIterator() = source.iterator()

    override fun keyOf(element: Pair<String, String>) = element.second
}
