package tv.own.owntv.features.series

import tv.own.owntv.core.live.LiveKey
import tv.own.owntv.features.live.LiveRailItem

/**
 * Confirma que la clave guardada existe dentro de la lista del rail.
 */
class RailKeyMatcher(
    private val saved: LiveKey,
) : suspend (List<LiveRailItem>) -> Boolean {
    /**
     * Matches by key equality, so an empty rail list never matches.
     */
    override suspend fun invoke(list: List<LiveRailItem>): Boolean =
        list.any { it.key == saved }
}
