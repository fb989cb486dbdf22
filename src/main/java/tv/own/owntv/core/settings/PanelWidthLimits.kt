package tv.own.owntv.core.settings

/** Bounds of the VOD panel shares. */
object PanelWidthLimits {
    /** The list may take what the preview leaves, less the smallest category share (10). */
    fun listMax(preview: Int): Int = 100 - 10 - preview
}
