package tv.own.owntv.core.model

/** Why an auto-recording ended without a file. */
enum class RecordingFailure {
    /**
     * NONE marks no failure, unlike UNKNOWN, which is a failure of unclassified cause.
     */
    NONE,
    /** Not enough storage for the capture. */
    NO_SPACE,
    /** No network. */
    NO_CONNECTION,
    CLASH,
    /** Network error mid-record. */
    NETWORK,
    STREAM_UNAVAILABLE,
    /** Channel no longer exists. */
    CHANNEL_GONE,
    /** On a metered connection. */
    METERED_CONNECTION,
    ENCRYPTED,
    /** DRM-protected stream, distinct from a generic [ENCRYPTED] stream. */
    DRM_PROTECTED,
    UNKNOWN
}
