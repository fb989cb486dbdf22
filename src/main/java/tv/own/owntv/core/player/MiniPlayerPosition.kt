package tv.own.owntv.core.player

/**
 * Where the mini player sits on screen: the top row, then the bottom row, each left to right.
 * Stored by constant name.
 */
enum class MiniPlayerPosition {
    TOP_START, TOP_CENTER, TOP_END, BOTTOM_START, BOTTOM_CENTER, BOTTOM_END;

    /** The next corner going round the screen clockwise; the centres are skipped. */
    fun next(): MiniPlayerPosition = when (this) {
        TOP_START -> TOP_END
        TOP_END -> BOTTOM_END
        BOTTOM_END -> BOTTOM_START
        else -> TOP_START
    }

    companion object {
        val DEFAULT = BOTTOM_END

        /** An unknown or missing name gives [DEFAULT]. */
        fun fromName(name: String?): MiniPlayerPosition = entries.firstOrNull { it.name == name } ?: DEFAULT
    }
}
