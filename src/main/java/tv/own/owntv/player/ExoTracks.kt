package tv.own.owntv.player

import androidx.media3.common.C
import androidx.media3.common.Player
import androidx.media3.common.TrackSelectionOverride

/** The audio or subtitle tracks [player] offers, numbered within their type in the order ExoPlayer lists them. */
internal fun trackOptionsOf(player: Player?, kind: TrackLabelKind): List<TrackOption> {
    val type = if (kind == TrackLabelKind.AUDIO) C.TRACK_TYPE_AUDIO else C.TRACK_TYPE_TEXT
    val formats = player?.currentTracks?.groups.orEmpty().filter { it.type == type }
        .flatMap { group -> (0 until group.length).map { group.getTrackFormat(it) } }
    return formats.mapIndexed { i, f -> TrackOption(f.label.orEmpty(), f.language, kind, typeIndex = i) }
}

/** Plays [track] of its type on [player]; a null subtitle track turns subtitles off. */
internal fun selectTrackOf(player: Player?, kind: TrackLabelKind, track: TrackOption?) {
    player ?: return
    val type = if (kind == TrackLabelKind.AUDIO) C.TRACK_TYPE_AUDIO else C.TRACK_TYPE_TEXT
    val params = player.trackSelectionParameters.buildUpon().setTrackTypeDisabled(type, track == null)
    val tracks = player.currentTracks.groups.filter { it.type == type }
        .flatMap { group -> (0 until group.length).map { group.mediaTrackGroup to it } }
    tracks.getOrNull(track?.typeIndex ?: -1)?.let { (group, index) ->
        params.setOverrideForType(TrackSelectionOverride(group, index))
    }
    player.trackSelectionParameters = params.build()
}
