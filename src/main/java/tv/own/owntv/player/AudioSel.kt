/*
 * Holds an id, a media3 track group and a track index within it.
 */
package tv.own.owntv.player

import androidx.media3.common.TrackGroup

data class AudioSel(val id: Int, val group: TrackGroup, val trackIndex: Int)
