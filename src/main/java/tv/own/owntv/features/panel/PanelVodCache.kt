package tv.own.owntv.features.panel

import java.util.concurrent.ConcurrentHashMap

/** Process-wide cache of VOD details by key. */
internal object PanelVodCache {
    /**
     * There is no size bound here; entries are never evicted by this object.
     */
    val rows = ConcurrentHashMap<String, PanelVodDetails>()
}
