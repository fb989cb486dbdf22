package tv.own.owntv.core.recording

/** How a Representation's media is laid out, per the MPD's segment addressing. */
sealed interface DashSegments {
    /** A single media file with no segments. */
    data class Single(val url: String) : DashSegments

    /** A SegmentTemplate addressed by $Number$ — a contiguous numbered run. */
    data class Numbered(
        val mediaTemplate: String,
        val startNumber: Long,
        val durationMs: Long,
    ) : DashSegments

    /** Segments laid out as an explicit ordered list. */
    data class Explicit(val segments: List<DashSegment>) : DashSegments
}
