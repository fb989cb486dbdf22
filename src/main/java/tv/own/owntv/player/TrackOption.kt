package tv.own.owntv.player

/** Which list a track's numbered fallback label belongs to. */
enum class TrackLabelKind { AUDIO, SUBTITLE }

/**
 * An audio or subtitle track the user can pick. [typeIndex] is its position within its type on
 * ExoPlayer (-1 when unknown), [mpvId] its track id on mpv.
 */
data class TrackOption(
    val label: String,
    val lang: String?,
    val labelKind: TrackLabelKind,
    val typeIndex: Int = -1,
    val mpvId: Int = -1,
)

/** Names one text track as a group plus its index within it. */
data class TextSel(val id: Int, val group: androidx.media3.common.TrackGroup, val trackIndex: Int)
