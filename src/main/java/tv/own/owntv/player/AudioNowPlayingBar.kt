/*
 * Draws an app-wide mini player for audio by collecting playback, metadata, volume, position,
 * duration and seek-step flows from a PlaybackEngine. It renders a collapsed pill while the bar is
 * neither focused nor active, and otherwise an expanded row with artwork, metadata, seven control
 * slots and, for seekable VOD, a progress strip. A transparent cover box takes focus and clicks; a
 * click sets `active`, and a LaunchedEffect then moves focus onto play-pause. While active, a
 * preview key handler steps through the enabled slots with left/right and swallows up/down. BACK
 * sets `pendingReturn` before clearing `active`, so the same effect hands focus back to the pill.
 */
package tv.own.owntv.player

import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.core.LinearEasing
import androidx.compose.foundation.background
import androidx.compose.foundation.basicMarquee
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.tv.material3.Text
import coil3.compose.AsyncImage
import tv.own.owntv.R
import tv.own.owntv.core.i18n.HorizontalDirection
import tv.own.owntv.core.i18n.horizontalDirection
import tv.own.owntv.ui.components.OwnTVIcon
import tv.own.owntv.ui.components.formatTimestamp
import tv.own.owntv.ui.stage.StageFocus
import tv.own.owntv.ui.stage.StageSurface
import tv.own.owntv.ui.stage.drawBoxShadow
import tv.own.owntv.ui.stage.drawInnerRing
import tv.own.owntv.ui.stage.stageFocusLook
import tv.own.owntv.ui.stage.stageGlass
import tv.own.owntv.ui.theme.AnimationsOn
import tv.own.owntv.ui.theme.LocalStagePalette
import tv.own.owntv.ui.theme.OwnTVTheme
import tv.own.owntv.ui.theme.StageColors
import tv.own.owntv.ui.theme.StageRadii
import tv.own.owntv.ui.theme.mpx
import tv.own.owntv.ui.theme.stageAccent
import tv.own.owntv.ui.theme.stageText
import tv.own.owntv.ui.theme.stageTone

/** Bars in the equalizer glyph. */
private const val EQ_BARS = 5

/**
 * App-wide mini player bar for **audio** streams.
 *
 *  - Collapsed pill shows an equalizer, a "now playing" label and the title.
 *  - Click/OK on the pill activates the controls + captures left/right D-pad keys.
 *  - D-pad moves between the enabled controls (prev or seek back / play-pause / next or seek
 *    forward / favorite / mute / expand / close).
 *  - BACK deactivates the controls and returns focus to the pill.
 */
@Composable
fun AudioNowPlayingBar(
    player: PlaybackEngine,
    isLive: Boolean,
    canPrev: Boolean,
    canNext: Boolean,
    onPrev: () -> Unit,
    onNext: () -> Unit,
    onExpand: () -> Unit,
    onClose: () -> Unit,
    focusable: Boolean,
    entryFocusRequester: FocusRequester? = null,
    favorite: Boolean = false,
    onToggleFavorite: (() -> Unit)? = null,
    modifier: Modifier = Modifier
) {
    // Read once and shared by the collapsed pill, the expanded row, the buttons' ring and the
    // timeline strip.
    val accent = stageAccent
    // Used twice: the key handler maps left/right keys against it, and the strip uses it to anchor
    // the fill at the right edge in RTL.
    val dir = LocalLayoutDirection.current

    val isPlaying by player.isPlaying.collectAsStateWithLifecycle()
    val meta by player.currentMeta.collectAsStateWithLifecycle()
    val volume by player.volume.collectAsStateWithLifecycle()
    // Kept as a State rather than a delegate so that position is read only inside TimeLabel's
    // lambda and the strip's draw block, not in this function's body.
    val positionState = player.position.collectAsStateWithLifecycle()
    val duration by player.duration.collectAsStateWithLifecycle()
    val seekStep by player.seekStepMs.collectAsStateWithLifecycle()

    // True while focus is anywhere inside the focus group, either on the cover box or on a control
    // button.
    var hasFocus by remember { mutableStateOf(false) }
    // True while the controls capture the D-pad; it also disables the cover box via
    // focusProperties.
    var active by remember { mutableStateOf(false) }
    // Set only by the BackHandler, so deactivation caused by `focusable` turning false does not
    // pull focus back to the pill.
    var pendingReturn by remember { mutableStateOf(false) } // return focus to the pill once controls deactivate
    val pillFocus = remember { FocusRequester() }

    // Slot indexes 0..6 are shared by `slotEnabled`, `requesters` and the `slot` argument of each
    // AudioBtn, so all three must stay in the same order.
    val slotCount = 7
    val requesters = remember { List(slotCount) { FocusRequester() } }
    // Live streams are never seekable, and VOD is seekable only once a positive duration is known.
    val seekable = !isLive && duration > 0L
    // For live, slots 0 and 2 are prev/next and follow canPrev/canNext; for VOD they seek by
    // ±seekStep. Example: VOD with duration 0 and no favorite callback leaves slots 0, 2 and 3
    // disabled.
    val slotEnabled = booleanArrayOf(
        if (isLive) canPrev else seekable, // prev / rew
        true, // play-pause
        if (isLive) canNext else seekable, // next / ff
        onToggleFavorite != null, // favorite
        true, // mute
        true, // expand
        true  // close
    )
    // Ordered enabled slots, e.g. live with canPrev=false, canNext=true and no favorite callback
    // gives [1, 2, 4, 5, 6].
    val navSlots = (0 until slotCount).filter { slotEnabled[it] }
    // Starts on play-pause and is updated both by moveFocus and by each button's onFocused
    // callback.
    var focusedSlot by remember { mutableIntStateOf(1) } // default to play-pause

    // Expanded only while focusable and the pill or its controls hold focus or are active.
    val expanded = (hasFocus || active) && focusable
    // Same condition as `seekable`; it gates both the time label and the bottom strip.
    val hasTime = !isLive && duration > 0L

    // Steps through positions in navSlots rather than raw slot numbers, so disabled slots are
    // skipped. Example: navSlots [1, 2, 4, 5, 6] with focusedSlot 2 and dir +1 gives pos 1, next
    // 2, and slot 4. Movement stops at either end without wrapping.
    fun moveFocus(dir: Int) {
        val pos = navSlots.indexOf(focusedSlot)
        val next = pos + dir
        // Also ignores the move when the current slot is not enabled (pos is -1).
        if (pos < 0 || next !in navSlots.indices) return
        val s = navSlots[next]
        focusedSlot = s
        // requestFocus throws if the requester is not yet attached to a composed button, so
        // failures are swallowed and only the local focusedSlot changes.
        runCatching { requesters[s].requestFocus() }
    }

    // Keyed on `active`, so it runs after the composition in which the buttons became focusable.
    LaunchedEffect(active) {
        if (active) {
            // Slot 1 is always enabled, so this lands on play-pause; the fallback only matters if
            // that rule changes.
            focusedSlot = if (1 in navSlots) 1 else navSlots.first()
            runCatching { requesters[focusedSlot].requestFocus() }
        } else if (pendingReturn) {
            pendingReturn = false
            runCatching { pillFocus.requestFocus() }
        }
    }

    // Drop activation when the bar stops being focusable.
    LaunchedEffect(focusable) {
        // Clears pendingReturn as well, so a stale BACK request cannot yank focus to the pill
        // later.
        if (!focusable) { active = false; pendingReturn = false }
    }

    if (active) {
        // Registered only while active; otherwise BACK falls through to outer handlers.
        BackHandler {
            // Must be set before `active` flips so the LaunchedEffect sees it when it reruns.
            pendingReturn = true
            active = false
        }
    }

    // The focus group lets focus move among the cover box and the buttons, while the preview
    // handler runs before any child sees the key.
    Box(
        modifier = modifier
            .onFocusChanged { hasFocus = it.hasFocus }
            .onPreviewKeyEvent { e ->
                if (!active || e.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                // START moves to the previous enabled slot and END to the next, with the key's
                // meaning resolved against the current layout direction.
                when (e.key.horizontalDirection(dir)) {
                    HorizontalDirection.START -> { moveFocus(-1); true }
                    HorizontalDirection.END -> { moveFocus(1); true }
                    else -> when (e.key) {
                        // Vertical keys are consumed while active so focus cannot leave the
                        // control row; BACK is the way out.
                        Key.DirectionUp, Key.DirectionDown -> true // swallow vertical keys
                        else -> false
                    }
                }
            }
            .focusGroup(),
        contentAlignment = Alignment.TopStart
    ) {
        // Collapsed whenever the bar is not focusable, even if it had focus or was active.
        if (!expanded) {
            // ── Collapsed: equalizer + title. ──
            Row(
                modifier = Modifier
                    .height(50.mpx)
                    .widthIn(max = 470.mpx)
                    .stageGlass(StageRadii.Pill)
                    .padding(horizontal = 18.mpx),
                horizontalArrangement = Arrangement.spacedBy(10.mpx),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // A fixed 22-unit slot around the smaller glyph keeps the text from shifting when
                // the equalizer switches between animated and static.
                Box(modifier = Modifier.size(22.mpx), contentAlignment = Alignment.Center) {
                    Equalizer(
                        playing = isPlaying,
                        color = accent.accent,
                        modifier = Modifier.size(18.mpx, 15.mpx)
                    )
                }
                Text(
                    stringResource(R.string.shell_now_playing),
                    style = stageText(15, 700),
                    color = StageColors.Muted,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                // A missing title renders as empty text, leaving just the label.
                Text(
                    meta.title ?: "",
                    style = stageText(18, 700),
                    color = StageColors.Text,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
        } else {
            // ── Expanded: artwork · metadata · controls (+ timeline strip for VOD). ──
            val radius = 22.mpx
            // When active, an accent inner ring replaces the regular stage focus look, which
            // separates "focused pill" from "controls capturing keys".
            Row(
                modifier = Modifier
                    .height(76.mpx)
                    .then(
                        if (active) Modifier.stageGlass(radius, true).drawBehind {
                            drawInnerRing(accent.accent, 2.mpx.toPx(), radius.toPx())
                        } else Modifier.stageGlass(radius, true).stageFocusLook(StageFocus.FX, radius)
                    )
                    .padding(start = 12.mpx, end = 18.mpx),
                horizontalArrangement = Arrangement.spacedBy(16.mpx),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // A null or blank logo falls back to the equalizer on a faint accent tint, and a
                // fetched logo sits on white.
                val logo = meta.logoUrl
                Box(
                    modifier = Modifier
                        .size(52.mpx)
                        .clip(RoundedCornerShape(12.mpx))
                        .background(
                            if (!logo.isNullOrBlank()) Color.White else accent.accent.copy(alpha = 0.16f)
                        ),
                    contentAlignment = Alignment.Center
                ) {
                    if (!logo.isNullOrBlank()) {
                        AsyncImage(
                            model = logo,
                            contentDescription = null,
                            modifier = Modifier.fillMaxSize().padding(6.mpx),
                            contentScale = ContentScale.Fit
                        )
                    } else {
                        Equalizer(
                            playing = isPlaying,
                            color = accent.accent,
                            modifier = Modifier.size(22.mpx, 18.mpx)
                        )
                    }
                }

                Column(
                    modifier = Modifier.width(260.mpx),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    // Scrolls only while focus is inside the bar; otherwise the title ellipsizes.
                    Text(
                        meta.title ?: "",
                        style = stageText(19, 700),
                        color = StageColors.Text,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.fillMaxWidth()
                            .then(if (hasFocus) Modifier.basicMarquee(iterations = Int.MAX_VALUE) else Modifier)
                    )
                    Spacer(Modifier.height(3.mpx))
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(8.mpx)
                    ) {
                        // Live shows an optional subtitle and the LIVE badge, seekable VOD shows
                        // elapsed/total, and anything else leaves this row empty.
                        if (isLive) {
                            // The separator dot is drawn only when a subtitle exists; the subtitle
                            // may shrink so the LIVE badge keeps its room.
                            localizedSubtitle(meta)?.let { sub ->
                                Text(
                                    sub,
                                    style = stageText(15, 600),
                                    color = StageColors.Muted,
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis,
                                    modifier = Modifier.weight(1f, fill = false)
                                )
                                StationDot(StageColors.Muted.copy(alpha = 0.5f))
                            }
                            LiveRow()
                        } else if (hasTime) {
                            // Passes a lambda so position is read inside TimeLabel.
                            TimeLabel(position = { positionState.value }, duration = duration)
                        }
                    }
                }

                // Controls — all tappable; D-pad focusable when `active`.
                Row(
                    modifier = Modifier.padding(start = 10.mpx),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(6.mpx)
                ) {
                    // Buttons are always tappable, but D-pad focus needs both `active` and the
                    // slot being enabled; clicks on disabled slots are dropped inside AudioBtn.
                    AudioBtn(
                        slot = 0,
                        icon = if (isLive) OwnTVIcon.SKIP_PREVIOUS else OwnTVIcon.SEEK_BACK,
                        focusable = active && slotEnabled[0],
                        enabled = slotEnabled[0],
                        requesters = requesters,
                        onFocused = { focusedSlot = it },
                        onClick = { if (isLive) onPrev() else player.seekBy(-seekStep) }
                    )
                    // Play-pause is never disabled, which guarantees navSlots contains slot 1.
                    AudioBtn(
                        slot = 1,
                        icon = if (isPlaying) OwnTVIcon.PAUSE else OwnTVIcon.PLAY,
                        focusable = active, // always enabled — anchors navigation
                        enabled = true,
                        requesters = requesters,
                        onFocused = { focusedSlot = it },
                        big = true,
                        onClick = { player.togglePlayPause() }
                    )
                    AudioBtn(
                        slot = 2,
                        icon = if (isLive) OwnTVIcon.SKIP_NEXT else OwnTVIcon.SEEK_FORWARD,
                        focusable = active && slotEnabled[2],
                        enabled = slotEnabled[2],
                        requesters = requesters,
                        onFocused = { focusedSlot = it },
                        onClick = { if (isLive) onNext() else player.seekBy(seekStep) }
                    )
                    // Disabled when no callback is given; the safe call keeps a click harmless in
                    // that case.
                    AudioBtn(
                        slot = 3,
                        icon = OwnTVIcon.FAVORITE,
                        focusable = active && slotEnabled[3],
                        enabled = slotEnabled[3],
                        requesters = requesters,
                        onFocused = { focusedSlot = it },
                        favorite = favorite,
                        onClick = { onToggleFavorite?.invoke() }
                    )
                    // Shows the mute icon for any volume at or below zero.
                    AudioBtn(
                        slot = 4,
                        icon = if (volume <= 0) OwnTVIcon.VOLUME_MUTE else OwnTVIcon.VOLUME_HIGH,
                        focusable = active,
                        enabled = true,
                        requesters = requesters,
                        onFocused = { focusedSlot = it },
                        onClick = { player.toggleMute() }
                    )
                    AudioBtn(
                        slot = 5,
                        icon = OwnTVIcon.EXPAND,
                        focusable = active,
                        enabled = true,
                        requesters = requesters,
                        onFocused = { focusedSlot = it },
                        onClick = onExpand
                    )
                    AudioBtn(
                        slot = 6,
                        icon = OwnTVIcon.CLOSE,
                        focusable = active,
                        enabled = true,
                        requesters = requesters,
                        onFocused = { focusedSlot = it },
                        onClick = onClose
                    )
                }
            }

            // VOD timeline strip at the bottom edge.
            if (hasTime) {
                // The track and fill colours are resolved here because draw scopes cannot read
                // composition locals.
                val track = StageColors.Ink.copy(alpha = 0.12f)
                val fill = accent.accent
                Box(
                    modifier = Modifier
                        .matchParentSize()
                        .drawBehind {
                            val inset = 22.mpx.toPx()
                            val h = 3.mpx.toPx()
                            val w = size.width - inset * 2f
                            // duration is positive here because hasTime holds. Example: position
                            // 30000 and duration 120000 give frac 0.25, so a 400px track gets a
                            // 100px fill; clamping covers a position past the end.
                            val frac = (positionState.value.toFloat() / duration).coerceIn(0f, 1f)
                            val y = size.height - h
                            val corner = CornerRadius(2.mpx.toPx())
                            drawRoundRect(track, topLeft = Offset(inset, y), size = Size(w, h), cornerRadius = corner)
                            // In RTL the fill grows from the right edge: with frac 0.25 it starts
                            // at inset + 0.75·w.
                            val startX = if (dir == LayoutDirection.Rtl) inset + (1f - frac) * w else inset
                            drawRoundRect(fill, topLeft = Offset(startX, y), size = Size(w * frac, h), cornerRadius = corner)
                        }
                )
            }
        }

        // Transparent full-cover entry — only focusable while the controls are not active.
        // Also attached to `entryFocusRequester` when supplied.
        Box(
            modifier = Modifier
                .matchParentSize()
                .focusRequester(pillFocus)
                .then(entryFocusRequester?.let { Modifier.focusRequester(it) } ?: Modifier)
                .focusProperties { canFocus = focusable && !active }
                .clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null
                ) { active = true }
        )
    }
}

/**
 * Procedural equalizer glyph for audio-only. When [playing] and motion is enabled, every bar
 * animates with its own period. Static "at rest" look when paused or when motion is reduced.
 */
@Composable
fun Equalizer(playing: Boolean, color: Color, modifier: Modifier) {
    // The static look is every bar at 18% of the height.
    if (playing && AnimationsOn) DancingEqualizer(color = color, modifier = modifier)
    else EqualizerBars(color, modifier) { 0.18f }
}

/** Each bar oscillates between a low and a peak with its own period. */
@Composable
private fun DancingEqualizer(color: Color, modifier: Modifier) {
    // Five independent animations run between 25% and 100% height and reverse each time.
    val inf = rememberInfiniteTransition(label = "eq")
    // Per-bar synthetic spectrogram: varied periods keep the bars from syncing.
    val heights = (0 until EQ_BARS).map { i ->
        inf.animateFloat(
            initialValue = 0.25f, targetValue = 1.0f,
            animationSpec = infiniteRepeatable(
                animation = tween(420 + i * 90, easing = LinearEasing),
                repeatMode = RepeatMode.Reverse
            ),
            label = "eqBar$i"
        )
    }
    // heightOf is evaluated in the Canvas draw block, so animated values are read at draw time.
    EqualizerBars(color, modifier) { heights[it].value }
}

/**
 * Lays out EQ_BARS bottom-aligned rounded bars whose heights are fractions of the canvas height
 * from heightOf.
 */
@Composable
private fun EqualizerBars(color: Color, modifier: Modifier, heightOf: (Int) -> Float) {
    val bars = EQ_BARS
    Canvas(modifier) {
        // The gap is 12% of the width. Example: width 18 gives gap 2.16 and barW (18 − 8.64) / 5 =
        // 1.872; a corner radius of half of barW rounds each bar's ends.
        val gap = size.width * 0.12f
        val barW = (size.width - gap * (bars - 1)) / bars
        repeat(bars) { i ->
            val h = size.height * heightOf(i)
            val x = i * (barW + gap)
            drawRoundRect(
                color = color,
                topLeft = Offset(x, size.height - h),
                size = Size(barW, h),
                cornerRadius = CornerRadius(barW / 2f, barW / 2f),
            )
        }
    }
}

/**
 * A round control whose focus is wired to its slot's requester; it reports focus back so
 * focusedSlot follows pointer- or system-driven focus too.
 */
@Composable
private fun AudioBtn(
    slot: Int,
    icon: OwnTVIcon,
    focusable: Boolean,
    enabled: Boolean,
    requesters: List<FocusRequester>,
    onFocused: (Int) -> Unit,
    big: Boolean = false,
    favorite: Boolean = false,
    onClick: () -> Unit
) {
    val a = stageAccent
    val p = OwnTVTheme.colors
    // A corner radius of half the size makes the surface a circle: 52 for the primary button, 44
    // for the rest.
    val size = (if (big) 52 else 44).mpx
    // Disabled buttons are dimmed to 35% and cannot take focus, but still receive taps, which this
    // wrapper ignores.
    StageSurface(
        { if (enabled) onClick() },
        size / 2,
        contentAlignment = Alignment.Center,
        background = Modifier.then(
            if (big) Modifier.background(
                StageColors.Ink.copy(alpha = if (LocalStagePalette.current.isLight) 0.08f else 0.10f),
                CircleShape
            ) else Modifier
        ),
        modifier = Modifier
            .size(size)
            .alpha(if (enabled) 1f else 0.35f)
            .focusRequester(requesters[slot])
            .onFocusChanged { if (it.isFocused) onFocused(slot) }
            .focusProperties { canFocus = focusable && enabled }
    ) { focused ->
        val tint = when {
            // Focus wins over the favorite colour so the icon stays readable on the accent focus
            // fill.
            focused -> a.onAccent
            // Drawn filled together with the favorite tint, since `filled` also checks this flag.
            favorite -> p.favorite
            else -> stageTone(Color(0xFFE6EEEA), StageColors.ItemText)
        }
        // Filled icon for a saved favorite and for play.
        OwnTVIcon(
            icon = icon, tint = tint,
            modifier = Modifier.size((if (big) 24 else 21).mpx),
            filled = favorite || icon == OwnTVIcon.PLAY
        )
    }
}

/**
 * Shows "position / duration" through a string resource, each part formatted by fmtTime.
 */
@Composable
private fun TimeLabel(position: () -> Long, duration: Long) {
    val timeText = stringResource(
        R.string.player_time_progress,
        fmtTime(position()),
        fmtTime(duration)
    )
    Text(
        timeText,
        style = stageText(15, 600).copy(fontFeatureSettings = "tnum"),
        color = StageColors.Muted,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
    )
}

@Composable
private fun StationDot(color: Color) {
    Box(modifier = Modifier.size(4.mpx).clip(CircleShape).background(color))
}

@Composable
private fun LiveRow() {
    // A fixed red independent of the stage accent.
    val live = Color(0xFFFF5A4F)
    Row(
        horizontalArrangement = Arrangement.spacedBy(6.mpx),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Gentle red pulse on the live dot.
        val pulse = if (AnimationsOn) pulse() else 1f
        // The soft glow drawn behind the circle fades together with the dot.
        Box(
            modifier = Modifier
                .size(7.mpx)
                .alpha(pulse)
                .drawBehind {
                    drawBoxShadow(live, 8.mpx.toPx(), size.minDimension / 2f)
                    drawCircle(live)
                }
        )
        Text(
            stringResource(R.string.player_live),
            style = stageText(15, 800),
            color = StageColors.Muted,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/**
 * Alpha swings between 0.35 and 1 over 700 ms each way; callers skip it when animations are off
 * and use a constant 1.
 */
@Composable
private fun pulse(): Float {
    val inf = rememberInfiniteTransition(label = "liveDot")
    val a by inf.animateFloat(
        initialValue = 0.35f, targetValue = 1f,
        animationSpec = infiniteRepeatable(tween(700, easing = LinearEasing), RepeatMode.Reverse),
        label = "liveDotAlpha"
    )
    return a
}

/**
 * A single place to change how position and duration are formatted for the label.
 */
@Composable
private fun fmtTime(ms: Long): String = formatTimestamp(ms)
