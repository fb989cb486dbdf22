package tv.own.owntv.features.live

import tv.own.owntv.core.live.LiveKey

/**
 * One row of a section's category rail: its [key], the [label] shown, and for a provider folder
 * the playlist it comes from ([sourceName] only when several playlists are active).
 */
data class LiveRailItem(
    val key: LiveKey,
    val label: String,
    val sourceName: String? = null,
    val sourceId: Long? = null,
)
