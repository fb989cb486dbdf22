package tv.own.owntv.core.sports.model

/**
 * Both substitution flags can be true at once, and both default to false.
 */
data class LineupPlayer(
    val name: String,
    val jersey: String?,
    val position: String?,
    /** Here as a substitute (came on during the match). */
    val subbedIn: Boolean = false,
    /** Was replaced during the match. */
    val subbedOut: Boolean = false,
)
