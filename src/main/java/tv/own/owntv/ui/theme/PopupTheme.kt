/*
 * Gives popup content its own density and type scale, built from the factors OwnTVTheme provides,
 * and applies them only once per subtree. The density changes are worked out first, then every
 * Typography style is copied with the main font family and scaled by fontScale.
 */
package tv.own.owntv.ui.theme

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.isSpecified
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Typography

/** Marqueur : le thème popup n'est appliqué qu'une seule fois (pas d'imbrication). */
private val LocalPopupTypographyApplied = compositionLocalOf { false }

@Composable
fun PopupFontTheme(fontScale: Float = 1f, content: @Composable () -> Unit) {
    // Thème popup déjà appliqué plus haut → composer le contenu tel quel.
    if (LocalPopupTypographyApplied.current) { content(); return }

    // With popup size 1.2, popup font 1.1 and UI font 1.25 (already in base.fontScale), text
    // pixels scale by 1.2 × 1.1 / (1.25 × 1.2) × 1.25 = 1.1, so only the popup font factor
    // remains.
    val base = LocalDensity.current
    // densité × facteur de taille popup ; fontScale × facteur de police popup,
    // puis ÷ (facteur de police UI × facteur de taille popup).
    val popupDensity = Density(
        density = base.density * LocalPopupSizeScaleFactor.current,
        fontScale = (base.fontScale * LocalPopupFontScaleFactor.current) /
            (LocalUiFontScaleFactor.current * LocalPopupSizeScaleFactor.current),
    )
    val s = fontScale
    val t = MaterialTheme.typography
    val fam = LocalMainFontFamily.current
    // When s is 1, sizes are kept unchanged, and line heights that are unspecified are never
    // multiplied.
    fun p(b: TextStyle) = b.copy(
        fontFamily = fam,
        fontSize = if (s != 1f) b.fontSize * s else b.fontSize,
        lineHeight = if (s != 1f && b.lineHeight.isSpecified) b.lineHeight * s else b.lineHeight,
    )
    // Setting the marker means a nested PopupFontTheme composes its content directly instead of
    // applying the scale factors a second time.
    CompositionLocalProvider(
        LocalPopupTypographyApplied provides true,
        LocalDensity provides popupDensity,
    ) {
        // The colours and shapes of the enclosing theme pass through, so only the typography
        // changes.
        MaterialTheme(
            colorScheme = MaterialTheme.colorScheme,
            shapes = MaterialTheme.shapes,
            typography = Typography(
                displayLarge = p(t.displayLarge), displayMedium = p(t.displayMedium),
                displaySmall = p(t.displaySmall),
                headlineLarge = p(t.headlineLarge), headlineMedium = p(t.headlineMedium),
                headlineSmall = p(t.headlineSmall),
                titleLarge = p(t.titleLarge), titleMedium = p(t.titleMedium),
                titleSmall = p(t.titleSmall),
                bodyLarge = p(t.bodyLarge), bodyMedium = p(t.bodyMedium),
                bodySmall = p(t.bodySmall),
                labelLarge = p(t.labelLarge), labelMedium = p(t.labelMedium),
                labelSmall = p(t.labelSmall),
            ),
            content = content,
        )
    }
}
