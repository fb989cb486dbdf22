package tv.own.owntv.features.search

import tv.own.owntv.core.live.LiveKey

/**
 * A "reveal in context" request: [key] selects the list, [id] is the item to show and [position]
 * its index in that list.
 */
internal data class Reveal(
    val key: LiveKey,
    val id: Long,
    val position: Int,
)
