package tv.own.owntv.core.settings

/**
 * The three Live-section panel widths as integer percentages. Valid when
 * sheet ∈ [LIVE_SHEET_MIN, LIVE_SHEET_MAX], list ≥ 10, preview is 0 (off) or ≥ 10,
 * and list + preview == 100.
 */
data class LiveStageWidths(val sheet: Int, val list: Int, val preview: Int) {

    /**
     * Sheet is checked only against its own range. List and preview must sum to 100 on their own,
     * so DEFAULT's 25/50/50 is valid.
     */
    val isValid: Boolean
        get() = sheet in LIVE_SHEET_MIN..LIVE_SHEET_MAX &&
            list >= 10 &&
            (preview == 0 || preview >= 10) &&
            list + preview == 100

    companion object {
        /** Largest allowed sheet width, in percent. */
        const val LIVE_SHEET_MAX = 40

        /** Smallest allowed sheet width, in percent. */
        const val LIVE_SHEET_MIN = 15

        /** Baseline Live: 25 / 50 / 50. */
        val DEFAULT = LiveStageWidths(sheet = 25, list = 50, preview = 50)
    }
}
