/*
 * Turns a per-item content-type function into an index-based lookup over items.
 */
package tv.own.owntv.features.shell.components

internal fun <T : Any> itemContentTypeAt(
    contentType: (T) -> Any?,
    items: List<T>,
): (Int) -> Any? = { index -> contentType(items[index]) }
