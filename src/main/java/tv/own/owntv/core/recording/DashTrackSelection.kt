package tv.own.owntv.core.recording

/**
 * The track set to record for a DASH manifest.
 *
 *  - [video]/[audio] are the elementary tracks to mux (when there's no muxed option).
 *  - [combined] is a single muxed Representation (audio+video in one stream).
 */
data class DashTrackSelection(
    val video: DashRepresentation?,
    val audio: DashRepresentation?,
    val combined: DashRepresentation?,
) {
    /** The ≤3 streams forming this selection, combined muxed stream first if present. */
    val tracks: List<DashRepresentation>
        get() = listOfNotNull(combined, video, audio)

    /** True when separate video and audio tracks must be muxed (no muxed option). */
    val needsMux: Boolean get() = combined == null && video != null && audio != null
}
