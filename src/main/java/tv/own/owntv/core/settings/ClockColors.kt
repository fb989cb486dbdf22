package tv.own.owntv.core.settings

/** Per-line text colors — one stored value per [ClockPart].
 *  An empty string means "use the theme default". */
data class ClockColors(
    val time: String = "",
    val date: String = "",
    val weather: String = "",
) {
    /** The stored color key for [part] ("" = theme default). */
    fun of(part: ClockPart): String = when (part) {
        // This exhaustive when means adding a ClockPart fails to compile until a matching field is
        // handled here.
        ClockPart.TIME -> time
        ClockPart.DATE -> date
        ClockPart.WEATHER -> weather
    }

    companion object {
        /** Stored key meaning "follow the theme accent". */
        const val ACCENT = "accent"
    }
}
