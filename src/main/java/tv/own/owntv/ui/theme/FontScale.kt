package tv.own.owntv.ui.theme

import androidx.compose.runtime.Composable
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.text.font.FontFamily

/** The family of the main UI text, read by [stageText] and the popup theme. */
val LocalMainFontFamily = staticCompositionLocalOf<FontFamily> { FontFamily.SansSerif }

/** The user's font size factor for the whole UI. */
val LocalUiFontScaleFactor = compositionLocalOf { 1f }

/** Extra size factor for popups (dp and sp alike). */
val LocalPopupSizeScaleFactor = compositionLocalOf { 1f }

/** Extra font factor for popup text. */
val LocalPopupFontScaleFactor = compositionLocalOf { 1f }

/** False when the user turned animations off. */
val LocalAnimationsOn = staticCompositionLocalOf { true }

val AnimationsOn: Boolean
    @Composable get() = LocalAnimationsOn.current
