package tv.own.owntv.core.sports.model

/** A TV outlet airing the event, e.g. "ESPN" / "US". */
data class Broadcast(
    val name: String,
    /** Market/country tag, e.g. "US", "CA". Optional. */
    val market: String? = null,
)
