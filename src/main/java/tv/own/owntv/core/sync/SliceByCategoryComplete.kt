package tv.own.owntv.core.sync

import tv.own.owntv.core.parser.XtCategory

/**
 * Streams [category] through [source], forwarding every item to [add], and
 * returns the result of [source].
 */
internal suspend fun <T, R> sliceByCategoryComplete(
    category: XtCategory,
    source: suspend (XtCategory, suspend (T) -> Unit) -> R,
    add: suspend (T) -> Unit,
): R = source(category) {
    // Each item reaches add in the order the source emits it, and the source is suspended until
    // add returns.
    add(it)
}
