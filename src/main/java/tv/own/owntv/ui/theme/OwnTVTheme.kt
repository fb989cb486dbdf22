package tv.own.owntv.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.Density
import androidx.tv.material3.MaterialTheme
import tv.own.owntv.core.settings.SettingsRepository
import tv.own.owntv.core.theme.AccentColor
import tv.own.owntv.core.theme.FontCustomization
import tv.own.owntv.core.theme.ThemeMode
import tv.own.owntv.core.theme.UiZoom

/** Accès aux couleurs de l'app depuis la composition : `OwnTVTheme.colors`. */
object OwnTVTheme {
    /**
     * Only reads LocalOwnTVColors, so it requires an active composition.
     */
    val colors: OwnTVColors
        @Composable
        @ReadOnlyComposable
        get() = LocalOwnTVColors.current
}

/** The accent roles of [accent] on the dark or light stage; ink on an accent is dark on a bright one. */
fun ownTVColors(accent: AccentColor, dark: Boolean): OwnTVColors {
    val primary = primary(accent, dark)
    val onVideo = primary(accent, true)
    fun ink(on: Color) = if (on.luminance() > 0.4f) Color(0xFF04140F) else Color.White
    return OwnTVColors(
        primary = primary,
        onPrimary = ink(primary),
        focusBorder = lerp(onVideo, Color.White, 0.4f),
        accentOnVideo = onVideo,
        onAccentOnVideo = ink(onVideo),
    )
}

/**
 * The app's theme as the settings give it: the light or dark stage ([ThemeMode]), the accent, the
 * interface zoom (density) and the fonts (family, UI and popup sizes), for everything in [content].
 */
@Composable
fun OwnTVTheme(settings: SettingsRepository, content: @Composable () -> Unit) {
    val mode by settings.themeMode.collectAsState(ThemeMode.DARK)
    val accent by settings.accent.collectAsState(AccentColor.PETROL)
    val zoom by settings.uiZoomPercent.collectAsState(UiZoom.DEFAULT)
    val fonts by settings.fontCustomization.collectAsState(FontCustomization())
    val dark = when (mode) {
        ThemeMode.DARK -> true
        ThemeMode.LIGHT -> false
        ThemeMode.SYSTEM -> isSystemInDarkTheme()
    }
    val context = LocalContext.current
    val family = remember(fonts.mainFamily) { FontFamily(fonts.mainFamily.asAndroidTypeface(context)) }
    val base = LocalDensity.current
    val uiFont = fonts.sizePercent / 100f
    CompositionLocalProvider(
        LocalStagePalette provides if (dark) StagePalette.Dark else StagePalette.Light,
        LocalOwnTVColors provides ownTVColors(accent, dark),
        LocalDensity provides Density(base.density * UiZoom.clamp(zoom) / 100f, base.fontScale * uiFont),
        LocalMainFontFamily provides family,
        LocalUiFontScaleFactor provides uiFont,
        LocalPopupFontScaleFactor provides fonts.popupFontSizePercent / 100f,
        LocalPopupSizeScaleFactor provides fonts.popupSizePercent / 100f,
    ) {
        MaterialTheme(typography = ownTVTypography(family), content = content)
    }
}
