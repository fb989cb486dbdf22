package tv.own.owntv.player

/**
 * Channel-identity details for a directly tuned channel:
 *  - [number] is the channel number, or null when there is none;
 *  - [name] is the channel name and [logoUrl] its logo, if any;
 *  - [restarted] flags whether playback was restarted.
 */
data class DirectTuneChannelInfo(
    val number: Int?,
    val name: String,
    val logoUrl: String? = null,
    val restarted: Boolean = true,
)
