package tv.own.owntv.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import org.koin.compose.koinInject
import tv.own.owntv.R
import tv.own.owntv.core.brand.AppIcon
import tv.own.owntv.core.brand.AppIconSwitcher
import tv.own.owntv.core.brand.PixelMark
import tv.own.owntv.core.settings.SettingsRepository
import tv.own.owntv.ui.theme.LocalStagePalette
import tv.own.owntv.ui.theme.StageColors
import tv.own.owntv.ui.theme.stageAccent

private val PixelBody = Color(0xFFF5EDDA)

private val PixelSide = Color(0xFFCBB795)

private val PixelPower = Color(0xFFE24B36)

/** The cream the "OWN" of the wordmark wears on a dark stage. */
val WordmarkCream = Color(0xFFFFF6EE)

/** The applied icon, remembered per context. */
@Composable
internal fun rememberAppliedIcon(): AppIcon {
    val context = LocalContext.current
    // Keyed on context only, so an icon applied later shows here only once the context changes.
    return remember(context) { AppIconSwitcher.applied(context) }
}

/** The stage accent when the brand-accent-triangle preference is on, otherwise null. */
@Composable
private fun accentTriangle(): Color? {
    val settings = koinInject<SettingsRepository>()
    // Until the stored preference first emits, the triangle takes the accent.
    val on by settings.brandAccentTriangle.collectAsStateWithLifecycle(initialValue = true)
    return if (on) stageAccent.accent else null
}

/**
 * The mark and the OWNTV wordmark side by side (or stacked).
 *
 * The "TV" of the wordmark tracks the stage accent; the mark's play triangle follows the
 * brand-accent preference; "OWN" stays cream on a dark stage and takes the text colour on a light one.
 */
@Composable
fun BrandLockup(
    modifier: Modifier = Modifier,
    markSize: Int = 36,
    /** Mark over wordmark rather than beside it. */
    stacked: Boolean = false,
) {
    val icon = rememberAppliedIcon()
    // One lambda serves both layouts, so Row and Column get the same children in the same order.
    val parts = @Composable {
        BrandMark(icon, markSize.dp)
        Wordmark(
            width = (markSize * 2.75f).dp,
            own = if (LocalStagePalette.current.isLight) StageColors.Text else WordmarkCream,
        )
    }
    if (stacked) {
        // A 36dp mark gives a 7.2dp gap when stacked.
        Column(
            modifier = modifier,
            verticalArrangement = Arrangement.spacedBy(markSize.dp * 0.2f),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            parts()
        }
    } else {
        // A 36dp mark gives about an 8.3dp gap side by side.
        Row(
            modifier = modifier,
            horizontalArrangement = Arrangement.spacedBy(markSize.dp * 0.23f),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            parts()
        }
    }
}

/**
 * The selected icon's mark.
 *
 * [followAccent] tints the icon's play triangle to the brand-accent colour (when that preference is on).
 * At 32dp and below the small drawable is used, and the pixel icon falls back to its drawable too.
 */
@Composable
fun BrandMark(
    icon: AppIcon,
    size: Dp,
    modifier: Modifier = Modifier,
    followAccent: Boolean = true,
) {
    // The preference is collected even when followAccent is false; followAccent only drops the
    // result.
    val accent = accentTriangle().takeIf { followAccent }
    // Exactly 32dp counts as small.
    val small = size <= 32.dp
    if (icon == AppIcon.PIXEL && !small) {
        // With the preference off, the pixel mark falls back to the icon's own accent colour.
        PixelMark(modifier.size(size), triangle = accent ?: Color(icon.accent))
    } else {
        // Both images fill the same box from the top-left, so the play overlay lines up with the
        // mark beneath it.
        Box(modifier.size(size), contentAlignment = Alignment.TopStart) {
            Image(
                painter = painterResource(if (small) icon.markSmall else icon.mark),
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
            )
            // Overlay a tinted play triangle on card-style marks.
            if (accent != null && icon.isCard(small)) {
                Image(
                    painter = painterResource(
                        if (small) R.drawable.owntv_mark_play_small else R.drawable.owntv_mark_play,
                    ),
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize(),
                    colorFilter = ColorFilter.tint(accent),
                )
            }
        }
    }
}

/**
 * The pixel icon drawn as dots from [PixelMark.dots] on a 100-unit box, plus the power nub.
 */
@Composable
fun PixelMark(
    modifier: Modifier = Modifier,
    /** The triangle dots' colour. */
    triangle: Color = stageAccent.accent,
) {
    Canvas(modifier) {
        // The shorter side sets the unit, so a non-square canvas draws a square mark from the
        // top-left. On a 200px canvas u is 2, and each dot has a 4.2px radius.
        val u = size.minDimension / 100f
        for (dot in PixelMark.dots) {
            val flat = when (dot.kind) {
                PixelMark.Kind.BODY -> PixelBody
                PixelMark.Kind.TRIANGLE -> triangle
                PixelMark.Kind.SIDE -> PixelSide
            }
            val r = 2.1f * u
            drawCircle(flat, r, Offset(dot.x * u, dot.y * u))
        }
        // Drawn last so the nub sits above any dot it overlaps.
        drawCircle(PixelPower, u * 4.2f, Offset(76f * u, 24f * u))
    }
}

/** The OWNTV wordmark: "OWN" tinted [own], "TV" tinted [tv], at the artwork's 988:182 aspect. */
@Composable
fun Wordmark(
    width: Dp,
    modifier: Modifier = Modifier,
    tv: Color = stageAccent.accent,
    own: Color = WordmarkCream,
) {
    // A 99dp width gives a height of about 18.2dp.
    Box(modifier.width(width).height(width * 182f / 988f), contentAlignment = Alignment.TopStart) {
        Image(painterResource(R.drawable.owntv_wordmark_own), null, Modifier.fillMaxSize(), colorFilter = ColorFilter.tint(own))
        // Drawn after "OWN" in the same box, so the two halves keep their separate tints.
        Image(painterResource(R.drawable.owntv_wordmark_tv), null, Modifier.fillMaxSize(), colorFilter = ColorFilter.tint(tv))
    }
}
