package tv.own.owntv.core.settings

/**
 * The three percentage shares of a VOD section — categories / cards / preview — with
 * their validity rule: category in 10..80, list between 10 and the cap allowed by the
 * preview share, preview 0 (off) or in 10..80, and a total of 100.
 */
data class PanelShares(val category: Int, val list: Int, val preview: Int) {
    val total: Int
        get() = category + list + preview

    /**
     * The list cap depends on preview, so 20/60/20 is valid only if listMax(20) is at least 60.
     */
    fun isValid(): Boolean =
        category in 10..80 &&
            list in 10..PanelWidthLimits.listMax(preview) &&
            (preview == 0 || preview in 10..80) &&
            total == 100
}
