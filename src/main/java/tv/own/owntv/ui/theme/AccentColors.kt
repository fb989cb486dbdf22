package tv.own.owntv.ui.theme

import androidx.compose.ui.graphics.Color
import tv.own.owntv.R
import tv.own.owntv.core.theme.AccentColor

/** The theme primary of [accent]: a bright tone on the [dark] stage, a deeper one on the light stage so it keeps contrast. */
fun primary(accent: AccentColor, dark: Boolean): Color = when (accent) {
    AccentColor.PETROL -> if (dark) Color(0xFF2FC79B) else Color(0xFF005F6A)
    AccentColor.COBALT -> if (dark) Color(0xFF5B8CFF) else Color(0xFF0047AB)
    AccentColor.SUNFLOWER -> if (dark) Color(0xFFFFC94D) else Color(0xFF9A7000)
    AccentColor.TOMATO -> if (dark) Color(0xFFFF7A5C) else Color(0xFFC93A22)
    AccentColor.OLIVE -> if (dark) Color(0xFFA5C75A) else Color(0xFF56692A)
}

/** The accent's name, shared with the app icon of the same colour. */
val AccentColor.labelRes: Int
    get() = when (this) {
        AccentColor.PETROL -> R.string.app_icon_petrol
        AccentColor.COBALT -> R.string.app_icon_cobalt
        AccentColor.SUNFLOWER -> R.string.app_icon_sunflower
        AccentColor.TOMATO -> R.string.app_icon_tomato
        AccentColor.OLIVE -> R.string.app_icon_olive
    }
