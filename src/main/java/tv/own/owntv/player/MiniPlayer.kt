package tv.own.owntv.player

import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.basicMarquee
import androidx.compose.foundation.border
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.tv.material3.Text
import tv.own.owntv.ui.components.OwnTVIcon
import tv.own.owntv.ui.stage.StageFocus
import tv.own.owntv.ui.stage.StageSurface
import tv.own.owntv.ui.theme.LocalStagePalette
import tv.own.owntv.ui.theme.hudAccent
import tv.own.owntv.ui.theme.hudInk
import tv.own.owntv.ui.theme.hudOnAccent
import tv.own.owntv.ui.theme.hudShade
import tv.own.owntv.ui.theme.stageText

/**
 * Mini-window player overlay. While the window holds focus, a title rail on
 * the top edge and a pill dock on the bottom edge fade in, and the window gets
 * an accent outline. A thin progress bar runs along the top edge.
 *
 * The dock collapses to a "⋯" button at narrow widths.
 */
@Composable
fun MiniPlayer(
    player: PlaybackEngine,
    onExpand: () -> Unit,
    onClose: () -> Unit,
    onCycleSize: () -> Unit = {},
    onCyclePosition: () -> Unit = {},
    onAudioMode: () -> Unit = {},
    entryFocusRequester: FocusRequester? = null,
    onBack: (() -> Unit)? = null,
    modifier: Modifier = Modifier,
) {
    val isPlaying by player.isPlaying.collectAsStateWithLifecycle()
    val meta by player.currentMeta.collectAsStateWithLifecycle()
    val volume by player.volume.collectAsStateWithLifecycle()
    // Kept as a State rather than delegated so its value is read only inside drawBehind; position
    // ticks then redraw the progress bar without recomposing the whole overlay.
    val positionState = player.position.collectAsStateWithLifecycle()
    val durMs by player.duration.collectAsStateWithLifecycle()
    var hasFocus by remember { mutableStateOf(false) }
    // Drives the alpha of both the rail and the dock, from 0 when unfocused to 1 when focused.
    // Alpha only hides them; the buttons stay composed.
    val rail by animateFloatAsState(if (hasFocus) 1f else 0f, label = "miniControls")

    // Back is handled here only while the mini-window holds focus.
    if (hasFocus && onBack != null) {
        // Registered only while focused, so once focus leaves the window, Back reaches other
        // handlers again.
        BackHandler { onBack() }
    }
    // Only read in compact layout. It is remembered here, so it survives width changes but resets
    // when MiniPlayer leaves composition.
    var windowCluster by remember { mutableStateOf(false) }
    // The expander is a new button in each set: after a toggle it takes focus again, so the dock keeps it.
    val moreFocus = remember { FocusRequester() }
    var toggled by remember { mutableStateOf(false) }
    LaunchedEffect(windowCluster) { if (toggled) runCatching { moreFocus.requestFocus() } }
    val accent = hudAccent

    // onFocusChanged sits before focusGroup, so hasFocus stays true while any button inside holds
    // focus, not only the window itself.
    BoxWithConstraints(
        modifier
            .onFocusChanged { hasFocus = it.hasFocus }
            .focusGroup(),
    ) {
        // Collapse below 300dp: the full dock doesn't fit one row. The last
        // slot becomes a "⋯" expander instead.
        val compact = maxWidth < 300.dp

        // Accent outline while the window holds focus.
        if (hasFocus) {
            Box(
                Modifier
                    .matchParentSize()
                    .border(2.dp, accent, RoundedCornerShape(14.dp)),
            )
        }

        // Progress: thin accent sweep on the inner top edge, mirrored in RTL.
        if (durMs > 0) {
            // Needs a positive duration; this guard also keeps the fraction below from dividing by
            // zero.
            Box(
                Modifier
                    .align(Alignment.TopStart)
                    .fillMaxWidth()
                    .height(2.dp)
                    .background(hudInk.copy(alpha = 0.18f))
                    .drawBehind {
                        // Coerced so a position past the end or below zero still draws inside the
                        // bar. Example: 30000 of 120000 gives 0.25, so a quarter of the width is
                        // filled.
                        val frac = (positionState.value.toFloat() / durMs).coerceIn(0f, 1f)
                        val w = size.width * frac
                        // In RTL the fill is anchored to the right edge. Example: width 200 and w
                        // 50 give x = 150.
                        val x = if (layoutDirection == LayoutDirection.Rtl) size.width - w else 0f
                        drawRect(accent, Offset(x, 0f), Size(w, size.height))
                    },
            )
        }

        // Title rail along the top edge, faded in with focus.
        Row(
            Modifier
                .align(Alignment.TopStart)
                .fillMaxWidth()
                .alpha(rail)
                .background(Brush.verticalGradient(listOf(hudShade(0.60f), Color.Transparent)))
                .padding(start = 12.dp, end = 12.dp, top = 8.dp, bottom = 8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            Text(
                meta.title.orEmpty(),
                // Long titles scroll while the window is focused.
                modifier = Modifier.fillMaxWidth()
                    .then(if (hasFocus) Modifier.basicMarquee(iterations = Int.MAX_VALUE) else Modifier),
                color = hudInk,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                style = stageText(22, 700),
            )
        }

        // Pill dock. Wraps in a horizontal scroll so even at the smallest
        // window size every pill stays reachable via D-PAD LEFT/RIGHT.
        Row(
            Modifier
                .align(Alignment.BottomCenter)
                .padding(bottom = 10.dp)
                .alpha(rail)
                .clip(CircleShape)
                .background(hudShade(0.62f))
                .border(1.dp, hudInk.copy(alpha = 0.12f), CircleShape)
                .padding(horizontal = 6.dp, vertical = 5.dp)
                .horizontalScroll(rememberScrollState())
                .focusGroup(),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            val playIcon = if (isPlaying) OwnTVIcon.PAUSE else OwnTVIcon.PLAY
            // Play/pause is first in all three layouts, so the entry requester is always attached
            // whatever the width.
            MiniBtn(
                playIcon,
                lead = true,
                modifier = if (entryFocusRequester != null) Modifier.focusRequester(entryFocusRequester) else Modifier,
            ) { player.togglePlayPause() }
            // Shared by the full and compact layouts. A volume of zero or below shows the mute
            // icon.
            val volumeBtn: @Composable () -> Unit = {
                MiniBtn(if (volume <= 0) OwnTVIcon.VOLUME_MUTE else OwnTVIcon.VOLUME_HIGH) {
                    player.toggleMute()
                }
            }
            if (!compact) {
                PillSeparator()
                volumeBtn()
                MiniBtn(OwnTVIcon.HEADPHONES, onClick = onAudioMode)
                PillSeparator()
                MiniBtn(OwnTVIcon.ZOOM, onClick = onCycleSize)
                MiniBtn(OwnTVIcon.PIP, onClick = onCyclePosition)
                PillSeparator()
                MiniBtn(OwnTVIcon.EXPAND, onClick = onExpand)
                MiniBtn(OwnTVIcon.CLOSE, onClick = onClose)
            } else if (windowCluster) {
                // Window tools replace volume, expand and close until MORE
                // toggles back.
                PillSeparator()
                MiniBtn(OwnTVIcon.HEADPHONES, onClick = onAudioMode)
                MiniBtn(OwnTVIcon.ZOOM, onClick = onCycleSize)
                MiniBtn(OwnTVIcon.PIP, onClick = onCyclePosition)
                // Marked active so the expander stays highlighted while the window tools replace
                // the default set.
                MiniBtn(OwnTVIcon.MORE, active = true, modifier = Modifier.focusRequester(moreFocus)) { windowCluster = false; toggled = true }
            } else {
                PillSeparator()
                volumeBtn()
                PillSeparator()
                MiniBtn(OwnTVIcon.EXPAND, onClick = onExpand)
                MiniBtn(OwnTVIcon.CLOSE, onClick = onClose)
                MiniBtn(OwnTVIcon.MORE, modifier = Modifier.focusRequester(moreFocus)) { windowCluster = true; toggled = true }
            }
        }
    }
}

@Composable
private fun PillSeparator() {
    Box(
        Modifier
            .padding(horizontal = 2.dp)
            .height(20.dp)
            .width(1.dp)
            .background(hudInk.copy(alpha = 0.18f)),
    )
}

/** Round dock button with accent focus; the lead (PLAY/PAUSE) is larger and accent-filled. */
@Composable
private fun MiniBtn(
    icon: OwnTVIcon,
    lead: Boolean = false,
    active: Boolean = false,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    val accent = hudAccent
    // The corner radius is half the size, so both sizes render as circles: 38dp gives 19dp.
    val hero = if (lead) 38.dp else 30.dp
    StageSurface(
        onClick = onClick,
        radius = hero / 2,
        modifier = modifier.size(hero),
        focus = if (lead) StageFocus.FILLED else StageFocus.FX,
        background = Modifier.background(if (lead) accent else hudInk.copy(alpha = 0.10f), CircleShape),
        contentAlignment = Alignment.Center,
        tint = hudFocus(if (lead) hudInk else accent),
    ) { focused ->
        OwnTVIcon(
            icon,
            if (lead) hudOnAccent else if (focused || active) accent else hudInk,
            Modifier.size(if (lead) 19.dp else 16.dp),
            true,
        )
    }
}

/** The focus ring of a control on the video: [color] on the dark stage, the stage's own ring on the light one. */
@Composable
internal fun hudFocus(color: Color): Color? = if (LocalStagePalette.current.isLight) null else color
