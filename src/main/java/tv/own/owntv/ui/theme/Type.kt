/*
 * Builds the TV Material 3 type scale from one font family, with no other state. Eight styles get
 * fixed weight, size and line height, and the other seven are copied from the library defaults
 * with only the family swapped, so every style shares one typeface. The family defaults to the
 * platform sans-serif.
 */
package tv.own.owntv.ui.theme

import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Typography

/** Custom sizes for the large styles; the others keep the defaults with [fontFamily] applied. */
fun ownTVTypography(fontFamily: FontFamily = FontFamily.SansSerif): Typography {
    // A default Typography serves only as the source for the copied styles; each copy keeps that
    // style's size, weight, line height and letter spacing and replaces just the font family.
    val base = Typography()
    // Explicit styles are built from a fresh TextStyle rather than from base, so attributes not
    // given here, such as letter spacing, stay unspecified instead of inheriting the defaults. For
    // example, labelMedium is 12.sp bold on a 16.sp line.
    return Typography(
        displayLarge = TextStyle(
            fontWeight = FontWeight.Bold,
            fontSize = 40.sp,
            lineHeight = 48.sp,
            fontFamily = fontFamily,
        ),
        displayMedium = base.displayMedium.copy(fontFamily = fontFamily),
        displaySmall = base.displaySmall.copy(fontFamily = fontFamily),
        headlineLarge = TextStyle(
            fontWeight = FontWeight.Bold,
            fontSize = 30.sp,
            lineHeight = 36.sp,
            fontFamily = fontFamily,
        ),
        headlineMedium = base.headlineMedium.copy(fontFamily = fontFamily),
        headlineSmall = base.headlineSmall.copy(fontFamily = fontFamily),
        titleLarge = TextStyle(
            fontWeight = FontWeight.SemiBold,
            fontSize = 22.sp,
            lineHeight = 28.sp,
            fontFamily = fontFamily,
        ),
        titleMedium = TextStyle(
            fontWeight = FontWeight.SemiBold,
            fontSize = 18.sp,
            lineHeight = 24.sp,
            fontFamily = fontFamily,
        ),
        titleSmall = base.titleSmall.copy(fontFamily = fontFamily),
        bodyLarge = TextStyle(
            fontWeight = FontWeight.Normal,
            fontSize = 16.sp,
            lineHeight = 22.sp,
            fontFamily = fontFamily,
        ),
        bodyMedium = TextStyle(
            fontWeight = FontWeight.Normal,
            fontSize = 14.sp,
            lineHeight = 20.sp,
            fontFamily = fontFamily,
        ),
        bodySmall = base.bodySmall.copy(fontFamily = fontFamily),
        labelLarge = TextStyle(
            fontWeight = FontWeight.SemiBold,
            fontSize = 14.sp,
            lineHeight = 18.sp,
            fontFamily = fontFamily,
        ),
        labelMedium = TextStyle(
            fontWeight = FontWeight.Bold,
            fontSize = 12.sp,
            lineHeight = 16.sp,
            fontFamily = fontFamily,
        ),
        labelSmall = base.labelSmall.copy(fontFamily = fontFamily),
    )
}
