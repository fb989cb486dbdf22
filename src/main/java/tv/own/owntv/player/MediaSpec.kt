package tv.own.owntv.player

/** The decoded stream's shape, for the HUD chips and the error reports. */
data class MediaSpec(
    val codec: String? = null,
    val resolution: String? = null,
    val decoder: DecoderSpec? = null,
)
