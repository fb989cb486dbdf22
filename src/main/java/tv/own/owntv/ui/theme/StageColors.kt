/*
 * Gives composables named theme colors, each read from the palette that the LocalStagePalette
 * composition local supplies where the color is used. Every getter except RatingStar is
 * @Composable, so it can only be read during composition.
 */
package tv.own.owntv.ui.theme

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

object StageColors {
    /**
     * A getter, not a stored value. Each read looks up the current palette, so a subtree under a
     * different provider gets its own colors.
     */
    val Text: Color @Composable get() = LocalStagePalette.current.text
    val Muted: Color @Composable get() = LocalStagePalette.current.muted
    val Dim: Color @Composable get() = LocalStagePalette.current.dim
    val ItemText: Color @Composable get() = LocalStagePalette.current.itemText
    val MenuItemText: Color @Composable get() = LocalStagePalette.current.menuItemText
    val TagText: Color @Composable get() = LocalStagePalette.current.tagText
    val ControlFill: Color @Composable get() = LocalStagePalette.current.controlFill
    val GlassOff: Color @Composable get() = LocalStagePalette.current.glassOff
    /**
     * A fixed constant outside the palette. It stays the same under any provided palette and can
     * be read outside composition.
     */
    val RatingStar: Color = Color(0xFFFFCC4D)
    val Ok: Color @Composable get() = LocalStagePalette.current.ok
    val Warn: Color @Composable get() = LocalStagePalette.current.warn
    val Danger: Color @Composable get() = LocalStagePalette.current.danger
    val Body: Color @Composable get() = LocalStagePalette.current.body
    val NavText: Color @Composable get() = LocalStagePalette.current.navText
    val FxText: Color @Composable get() = LocalStagePalette.current.fxText
    val FxLine: Color @Composable get() = LocalStagePalette.current.fxLine
    val Ink: Color @Composable get() = LocalStagePalette.current.ink
    val Scrim: Color @Composable get() = LocalStagePalette.current.scrim
    val Wash: Color @Composable get() = LocalStagePalette.current.wash
}
