package tv.own.owntv.core.theme

/** Frosted-glass chrome: on/off and its opacity (0..1). */
data class GlassConfig(
    val enabled: Boolean = true,
    val alpha: Float = DEFAULT_ALPHA_PCT / 100f,
) {
    companion object {
        const val DEFAULT_ALPHA_PCT = 60
    }
}
