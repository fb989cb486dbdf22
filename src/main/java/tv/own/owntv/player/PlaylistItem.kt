package tv.own.owntv.player

/** A queued play item. */
data class PlaylistItem(
    val url: String,
    val meta: MediaMeta = MediaMeta(),
    /** Optional deferred resolver for the stream URL. */
    val resolveUrl: (suspend () -> String)? = null,
    /** Optional per-stream HTTP headers, DRM config and manifest type. */
    val httpHeaders: String? = null,
    val drmConfig: String? = null,
    val manifestType: String? = null,
)
