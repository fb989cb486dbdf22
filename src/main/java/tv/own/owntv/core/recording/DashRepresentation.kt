package tv.own.owntv.core.recording

/** One Representation of a DASH manifest: what it carries, how its media is laid out, and its init segment's URL. */
data class DashRepresentation(
    val id: String,
    val kind: DashTrackKind,
    val bandwidth: Long,
    val segments: DashSegments,
    val initialization: String? = null,
)

/** One media segment of an explicit list: its URL and its length. */
data class DashSegment(val url: String, val durationMs: Long)
