/*
 * Maps a list index to the key computed for that item.
 */
package tv.own.owntv.features.more

private class HistoryPageKeyOfIndex(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
