package tv.own.owntv.core.setup

import tv.own.owntv.R

/** A MAG set-top box model a Stalker portal may expect, and the user agent that box sends. */
class MagUserAgent(val labelRes: Int, val userAgent: String)

/** Device-model presets for Stalker sources; the first is the one shown when none matches. */
val MAG_USER_AGENTS = listOf(
    MagUserAgent(
        R.string.setup_mag_250,
        "Mozilla/5.0 (QtEmbedded; U; Linux; C) AppleWebKit/533.3 (KHTML, like Gecko) MAG200 stbapp ver: 2 rev: 250 Safari/533.3",
    ),
    MagUserAgent(
        R.string.setup_mag_322,
        "Mozilla/5.0 (QtEmbedded; U; Linux; C) AppleWebKit/533.3 (KHTML, like Gecko) MAG322 stbapp ver: 4 rev: 2116 Mobile Safari/533.3",
    ),
    MagUserAgent(
        R.string.setup_mag_424,
        "Mozilla/5.0 (QtEmbedded; U; Linux; C) AppleWebKit/533.3 (KHTML, like Gecko) MAG424 stbapp ver: 4 rev: 2116 Mobile Safari/533.3",
    ),
)
