/*
 * Turns an item-based content type lookup into an index-based one over a list.
 */
package tv.own.owntv.features.more

private class HistoryPageContentTypeOfIndex(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
