package tv.own.owntv.core.recording

/** One Representation of a DASH manifest: what it carries and how its media is laid out. */
data class DashRepresentation(
    val id: String,
    val kind: DashTrackKind,
    val bandwidth: Long,
    val segments: DashSegments,
)

/** One media segment of an explicit list: its URL and its length. */
data class DashSegment(val url: String, val durationMs: Long)
