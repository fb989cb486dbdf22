package tv.own.owntv.player

import tv.own.owntv.core.settings.LiveBuffer

/**
 * The play extension passes every field except meta in this declared order. Reordering fields here
 * or there silently swaps arguments.
 */
data class LiveRequest(
    val meta: MediaMeta,
    val userAgent: String?,
    val prerollSecs: Int?,
    val liveBuffer: LiveBuffer.Override?,
    // The channel's request headers, or null.
    val httpHeaders: String?,
    // The channel's DRM configuration, or null.
    val drmConfig: String?,
    // Declared manifest format for `drmConfig`, or null.
    val manifestType: String?,
    // A resolved direct media source URL, or null.
    val directSource: String?,
)
