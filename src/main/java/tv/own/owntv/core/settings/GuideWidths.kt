package tv.own.owntv.core.settings

/** Normalize shares: snap the channels share and give the rest of 100 to the EPG. */
fun normalizeGuideWidths(shares: GuideWidthShares): GuideWidthShares {
    val ch = GuideWidthLimits.snap(shares.channels)
    // EPG takes the remainder, so the result always sums to 100.
    return GuideWidthShares(channels = ch, epg = 100 - ch)
}
