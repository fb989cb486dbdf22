package tv.own.owntv.features.live

import tv.own.owntv.core.parser.XtEpgEntry

// Access-ordered map that evicts the least recently used entry beyond 2000 entries.
internal class NowPlayingCacheMap :
    LinkedHashMap<Long, XtEpgEntry?>(
        256,
        0.75f,
        true
    ) {
    /**
     * Checked after each insert, so at most 2000 entries remain; null values count too.
     */
    override fun removeEldestEntry(eldest: MutableMap.MutableEntry<Long, XtEpgEntry?>?): Boolean = size > 2000
}
