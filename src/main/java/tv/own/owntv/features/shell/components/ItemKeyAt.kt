/*
 * Turns a per-item key function into an index-based lookup over items.
 */
package tv.own.owntv.features.shell.components

internal fun <T : Any> itemKeyAt(
    key: (T) -> Any,
    items: List<T>,
): (Int) -> Any = { index -> key(items[index]) }
