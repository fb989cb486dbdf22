package tv.own.owntv.core.recording

/** A parsed list of media segments the recorder downloads. */
internal data class SegmentListSpec(
    /** Segment URLs in order. */
    val urls: List<String>,
    /** Initialization segment URL, if any. */
    val initialization: String?,
    /** Total duration in ms, if known. */
    val durationMs: Long?,
)
