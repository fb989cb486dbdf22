package tv.own.owntv.ui.theme

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp

/**
 * Stage surfaces are measured in mpx. One mpx is 1/1.8 dp; convert mpx values
 * with [mpx] or [mpxSp] before passing them into Compose sizing APIs.
 */
private const val DP_PER_MPX = 1f / 1.8f

/**
 * 18.mpx is 10 dp; any Number works because it goes through toFloat.
 */
val Number.mpx: Dp
    get() = Dp(toFloat() * DP_PER_MPX)

/**
 * The same ratio as mpx, but in sp, so text also follows the user's font scale: 36.mpxSp is 20 sp.
 */
val Number.mpxSp: TextUnit
    get() = (toFloat() * DP_PER_MPX).sp

/** The active stage palette; defaults to the dark palette. */
val LocalStagePalette: ProvidableCompositionLocal<StagePalette> = staticCompositionLocalOf { StagePalette.Dark }

/** Ink for text and glyphs drawn directly on the video stage. */
val hudInk: Color
    @Composable get() = if (LocalStagePalette.current.isLight) LocalStagePalette.current.text else Color.White

/** A surface scrim: the overlay materials go light, never black, in light mode. */
@Composable
fun hudShade(alpha: Float): Color =
    if (LocalStagePalette.current.isLight) Color(0xFFF4F7F5).copy(alpha = (alpha * 1.15f).coerceAtMost(0.92f))
    else Color.Black.copy(alpha = alpha)

/** Accent for stage controls: the theme primary in light mode, the on-video accent otherwise. */
val hudAccent: Color
    @Composable get() = if (LocalStagePalette.current.isLight) OwnTVTheme.colors.primary else OwnTVTheme.colors.accentOnVideo

/** Content color legible on [hudAccent]. */
val hudOnAccent: Color
    @Composable get() = if (LocalStagePalette.current.isLight) OwnTVTheme.colors.onPrimary else OwnTVTheme.colors.onAccentOnVideo

/** Picks the tone matching the active palette: [light] in light mode, [dark] otherwise. */
@Composable
fun stageTone(dark: Color, light: Color): Color =
    if (LocalStagePalette.current.isLight) light else dark

/** The active palette's shadow color at the given alpha. */
@Composable
fun stageShadow(alpha: Float): Color =
    LocalStagePalette.current.shadow(alpha)

/**
 * The third color is the theme primary in light mode and the focus border otherwise.
 */
val stageAccent: StageAccent
    @Composable get() {
        val colors = OwnTVTheme.colors
        return StageAccent(
            colors.primary,
            colors.onPrimary,
            if (LocalStagePalette.current.isLight) colors.primary else colors.focusBorder
        )
    }

/**
 * size is in mpx, so 27 gives 15 sp. Compose's FontWeight accepts only 1 to 1000. letterSpacing is
 * passed through without mpx conversion.
 */
@Composable
fun stageText(size: Number, weight: Int, letterSpacing: TextUnit = TextUnit.Unspecified) = TextStyle(
    fontSize = size.mpxSp,
    fontWeight = FontWeight(weight),
    fontFamily = LocalMainFontFamily.current,
    letterSpacing = letterSpacing
)
