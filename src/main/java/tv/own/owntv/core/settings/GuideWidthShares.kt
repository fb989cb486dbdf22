package tv.own.owntv.core.settings

/** A user-resized column split, as two percentages. */
data class GuideWidthShares(val channels: Int, val epg: Int) {
    /**
     * isValid requires exactly 100; nothing here clamps either share.
     */
    val total: Int get() = channels + epg

    /** Sane = each part is within 10..90 and the set sums to exactly 100. */
    fun isValid(): Boolean = channels in 10..90 &&
        epg in 10..90 &&
        total == 100
}
