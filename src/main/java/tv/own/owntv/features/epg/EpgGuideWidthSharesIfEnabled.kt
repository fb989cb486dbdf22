/*
 * Passes the guide width shares through when enabled, otherwise yields null instead.
 */
package tv.own.owntv.features.epg

import tv.own.owntv.core.settings.GuideWidthShares

internal val EpgGuideWidthSharesIfEnabled: suspend (Boolean, GuideWidthShares) -> GuideWidthShares? =
    { enabled, shares ->
        if (enabled) shares else null
    }
