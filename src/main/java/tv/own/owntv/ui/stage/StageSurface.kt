package tv.own.owntv.ui.stage

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.scale
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import tv.own.owntv.ui.theme.StageAccent
import tv.own.owntv.ui.theme.mpx
import tv.own.owntv.ui.theme.stageAccent
import tv.own.owntv.ui.theme.stageShadow

/**
 * How a focused stage surface shows its focus: [FX] rings it in the focus colour, [POSTER] also
 * lifts it a little, [FILLED] floods it with the accent (its content then reads `focused` to switch
 * to the on-accent ink).
 */
enum class StageFocus(val scale: Float) {
    FX(1f),
    POSTER(1.06f),
    FILLED(1f);

    /** The ring colour: the focus colour, or the on-accent ink around an accent fill. */
    fun ring(accent: StageAccent, tint: Color? = null): Color =
        tint ?: if (this == FILLED) accent.onAccent else accent.focus
}

/** The focus look of [focus] over a surface of corner [radius], drawn while [focused]. */
@Composable
private fun Modifier.focusLook(focus: StageFocus, radius: Dp, focused: Boolean, tint: Color? = null): Modifier {
    if (!focused) return this
    val accent = stageAccent
    val ring = focus.ring(accent, tint)
    val glow = stageShadow(0.45f)
    return scale(focus.scale).drawBehind {
        drawBoxShadow(glow, 30.mpx.toPx(), radius.toPx(), dy = 10.mpx.toPx())
        if (focus == StageFocus.FILLED) drawRoundRect(accent.accent, cornerRadius = androidx.compose.ui.geometry.CornerRadius(radius.toPx()))
        drawOuterRing(ring, 3.mpx.toPx(), radius.toPx(), inset = 2.mpx.toPx())
    }
}

/** The [StageFocus] look for a container that is not itself clickable: shown while anything inside holds focus. */
@Composable
fun Modifier.stageFocusLook(focus: StageFocus, radius: Dp): Modifier {
    var focused by remember { mutableStateOf(false) }
    return onFocusChanged { focused = it.hasFocus }.focusLook(focus, radius, focused)
}

/**
 * The clickable stage tile every control is built on: a focusable box of corner [radius] with the
 * [focus] look, the caller's [background] under the content, and an optional long press.
 * [content] gets whether the surface is focused.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun StageSurface(
    onClick: () -> Unit,
    radius: Dp,
    modifier: Modifier = Modifier,
    focus: StageFocus = StageFocus.FX,
    background: Modifier = Modifier,
    enabled: Boolean = true,
    onLongClick: (() -> Unit)? = null,
    contentAlignment: Alignment = Alignment.TopStart,
    tint: Color? = null,
    content: @Composable BoxScope.(focused: Boolean) -> Unit,
) {
    val source = remember { MutableInteractionSource() }
    val focused by source.collectIsFocusedAsState()
    Box(
        modifier
            .focusLook(focus, radius, focused, tint)
            .clip(RoundedCornerShape(radius))
            .then(background)
            .combinedClickable(
                interactionSource = source,
                indication = null,
                enabled = enabled,
                onLongClick = onLongClick,
                onClick = onClick,
            ),
        contentAlignment = contentAlignment,
    ) {
        content(focused)
    }
}
