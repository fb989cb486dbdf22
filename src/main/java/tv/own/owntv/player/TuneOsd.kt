package tv.own.owntv.player

/** The channel-number box of the HUD: the digits typed so far, then what tuning them did. */
data class TuneOsd(
    val digits: String,
    val result: DirectTuneResult? = null,
)
