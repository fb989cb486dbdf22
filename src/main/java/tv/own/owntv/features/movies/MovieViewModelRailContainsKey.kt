/*
 * Tells whether any rail item in the list has a key equal to the given one.
 */
package tv.own.owntv.features.movies

import tv.own.owntv.core.live.LiveKey
import tv.own.owntv.features.live.LiveRailItem

class MovieViewModelRailContainsKey(private val key: LiveKey) {
    suspend operator fun invoke(list: List<LiveRailItem>): Boolean = list.any { it.key == key }
}
