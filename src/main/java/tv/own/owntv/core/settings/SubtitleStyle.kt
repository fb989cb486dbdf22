package tv.own.owntv.core.settings

import android.graphics.Color

/** The user's subtitle styling rules: colour, background opacity and placement. */
object SubtitleStyle {
    /** Where cues are placed. [key] is the stored value. */
    enum class Position(val key: String, val isTop: Boolean, val isLeft: Boolean, val isRight: Boolean) {
        DEFAULT("default", false, false, false),
        BOTTOM_LEFT("bottom_left", false, true, false),
        BOTTOM_RIGHT("bottom_right", false, false, true),
        TOP_CENTER("top", true, false, false),
        TOP_LEFT("top_left", true, true, false),
        TOP_RIGHT("top_right", true, false, true),
        ;

        companion object {
            fun fromKey(key: String?): Position = entries.firstOrNull { it.key == key } ?: DEFAULT
        }
    }

    /** A stored colour counts only when it parses. */
    fun hasColor(hex: String): Boolean = hex.isNotBlank() && runCatching { Color.parseColor(hex.trim()) }.isSuccess

    /** A negative opacity means "not set". */
    fun hasOpacity(percent: Int): Boolean = percent in 0..100

    fun colorArgb(hex: String): Int = Color.parseColor(hex.trim())

    /** A black box at [percent] opacity. */
    fun backgroundArgb(percent: Int): Int = Color.argb(percent.coerceIn(0, 100) * 255 / 100, 0, 0, 0)

    /** Vertical line position as a fraction of the view height. */
    fun lineFraction(position: Position): Float = if (position.isTop) 0.08f else 0.92f

    /** Horizontal anchor position as a fraction of the view width. */
    fun positionFraction(position: Position): Float = when {
        position.isLeft -> 0.05f
        position.isRight -> 0.95f
        else -> 0.5f
    }
}
