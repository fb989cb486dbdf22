package tv.own.owntv.player

import androidx.media3.common.TrackGroup

/** A text (subtitle/caption) track: its group, index within the group and
 * declared language, or null. */
data class TextTrack(val group: TrackGroup, val index: Int, val lang: String?)
