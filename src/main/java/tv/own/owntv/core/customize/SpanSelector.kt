package tv.own.owntv.core.customize

/**
 * A span of rows picked with a long press on its first row and a press on its last, for moving,
 * renaming or hiding them together.
 */
object SpanSelector {
    enum class Mode { MOVE, RENAME, HIDE }

    /** The keys from [anchor] to [end] (either way round) in [keys]' order; null when one is not there. */
    fun span(keys: List<String>, anchor: String, end: String): List<String>? {
        val a = keys.indexOf(anchor)
        val b = keys.indexOf(end)
        if (a < 0 || b < 0) return null
        return keys.subList(minOf(a, b), maxOf(a, b) + 1)
    }
}
