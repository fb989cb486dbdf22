/*
 * Predicate that is true when any rail item has the given key; an empty list gives false.
 */
package tv.own.owntv.features.live

import tv.own.owntv.core.live.LiveKey

internal class ContainsLiveKey(
    private val key: LiveKey,
) : suspend (List<LiveRailItem>) -> Boolean {
    override suspend operator fun invoke(items: List<LiveRailItem>): Boolean = items.any { it.key == key }
}
