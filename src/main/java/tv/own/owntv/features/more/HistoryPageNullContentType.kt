/*
 * Content type function that returns null for every item.
 */
package tv.own.owntv.features.more

private object HistoryPageNullContentType : (Any?) -> Void? {
    override fun invoke(it: Any?): Void? = null
}
