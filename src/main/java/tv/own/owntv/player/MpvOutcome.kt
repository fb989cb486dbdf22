package tv.own.owntv.player

/**
 * Outcome of an MPV open: whether it opened, and the error if any.
 */
data class MpvOutcome(
    val opened: Boolean,
    val error: String?,
)
