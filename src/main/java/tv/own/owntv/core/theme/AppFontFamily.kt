package tv.own.owntv.core.theme

import android.content.Context
import android.graphics.Typeface
import androidx.core.content.res.ResourcesCompat
import tv.own.owntv.core.R

/** Font families the user can pick for the UI, popups and subtitles. Stored by name. */
enum class AppFontFamily(private val fontRes: Int?, private val fallback: Typeface) {
    PLUS_JAKARTA_SANS(null, Typeface.SANS_SERIF),
    LORA(R.font.lora_variable, Typeface.SERIF),
    ;

    /** The family as an Android typeface; a font that can't be loaded falls back to its system kind. */
    fun asAndroidTypeface(context: Context): Typeface =
        fontRes?.let { runCatching { ResourcesCompat.getFont(context, it) }.getOrNull() } ?: fallback
}
