package tv.own.owntv.player

/** Provider back-off state: HTTP code, message and seconds left. */
data class ProviderBackOff(
    val httpCode: Int,
    val message: String?,
    val secondsLeft: Int,
)
