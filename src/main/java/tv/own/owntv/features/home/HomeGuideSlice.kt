/*
 * Draws a horizontal row of live-channel cards on the home screen, each showing a channel plate,
 * the channel name and, when known, the current programme with its time left and a progress bar.
 * HomeLiveRow picks the list to show from the row mode and passes each channel's programme from
 * the guide slice into OnNowCard. The time left and the progress fraction both come from the
 * programme's start and stop times measured against the slice's now value. Each card reports focus
 * by first handing its FocusRequester to track and then calling onFocus.
 */
package tv.own.owntv.features.home

import androidx.compose.foundation.background
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.focusRestorer
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.tv.material3.Text
import tv.own.owntv.R
import tv.own.owntv.core.database.entity.ChannelEntity
import tv.own.owntv.core.database.entity.EpgProgrammeEntity
import tv.own.owntv.core.epg.getDisplayLogoUrl
import tv.own.owntv.core.home.GuideSliceState
import tv.own.owntv.core.model.HomeLiveRowMode
import tv.own.owntv.ui.components.ChannelLogoTile
import tv.own.owntv.ui.stage.StageFocus
import tv.own.owntv.ui.stage.StageSurface
import tv.own.owntv.ui.theme.StageColors
import tv.own.owntv.ui.theme.StageRadii
import tv.own.owntv.ui.theme.mpx
import tv.own.owntv.ui.theme.stageAccent
import tv.own.owntv.ui.theme.stageText

@Composable
fun HomeLiveRow(
    title: String,
    mode: HomeLiveRowMode,
    channels: List<ChannelEntity>,
    guide: GuideSliceState,
    onChannelClick: (Long, List<ChannelEntity>) -> Unit,
    onFocus: () -> Unit,
    firstItemFocusRequester: FocusRequester?,
    start: Dp,
    track: (FocusRequester) -> Unit,
    modifier: Modifier = Modifier,
) {
    // In ON_NOW mode the list comes from the guide slice and the channels argument is ignored. An
    // empty list for the chosen mode returns before anything is drawn, so the header is not shown
    // either.
    val isOnNow = mode == HomeLiveRowMode.ON_NOW
    val shown = if (isOnNow) guide.channels else channels
    if (shown.isEmpty()) return
    Column(modifier = modifier) {
        HomeRowHeader(
            title = title,
            small = if (isOnNow) stringResource(R.string.home_row_on_now) else null,
            start = start,
        )
        // focusRestorer with focusGroup makes the row a single focus unit, so moving back into it
        // returns focus to the card that last held it instead of always the first card.
        LazyRow(
            modifier = Modifier
                .focusRestorer()
                .focusGroup(),
            contentPadding = PaddingValues(start = start, end = 64.mpx),
            horizontalArrangement = Arrangement.spacedBy(20.mpx),
        ) {
            // Items are keyed by channel id, so ids must be unique within the list, because
            // LazyRow rejects duplicate keys. Keying also keeps each remembered FocusRequester
            // with its channel when the list reorders.
            itemsIndexed(
                items = shown,
                key = { _, channel -> channel.id },
            ) { index, channel ->
                val ownRequester = remember { FocusRequester() }
                // The first card uses the row's shared requester when one is given.
                val requester = if (index == 0) firstItemFocusRequester ?: ownRequester else ownRequester
                // The click passes the whole shown list along with the id, so the handler gets the
                // row's context. The programme lookup is by channel id and is null when the slice
                // has no entry.
                OnNowCard(
                    channel = channel,
                    programme = guide.programmeByChannel[channel.id],
                    now = guide.now,
                    onClick = { onChannelClick(channel.id, shown) },
                    modifier = Modifier
                        .focusRequester(requester)
                        .onFocusChanged { state ->
                            if (state.isFocused) {
                                // track runs before onFocus, so whatever onFocus triggers can
                                // already rely on the tracked requester being the focused card.
                                track(requester)
                                onFocus()
                            }
                        },
                    oneLine = isOnNow,
                )
            }
        }
    }
}

@Composable
fun OnNowCard(
    channel: ChannelEntity,
    programme: EpgProgrammeEntity?,
    now: Long,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    width: Dp = 336.mpx,
    oneLine: Boolean = false,
    onLongClick: (() -> Unit)? = null,
) {
    val accent = stageAccent
    StageSurface(
        onClick = onClick,
        modifier = modifier.size(width, 132.mpx),
        radius = StageRadii.Row,
        focus = StageFocus.FX,
        background = Modifier.background(StageColors.Ink.copy(alpha = 0.05f), RoundedCornerShape(StageRadii.Row)),
        onLongClick = onLongClick,
        contentAlignment = Alignment.TopStart,
    ) { _ ->
        Row(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 18.mpx, vertical = 16.mpx),
            horizontalArrangement = Arrangement.spacedBy(16.mpx),
            verticalAlignment = Alignment.Top,
        ) {
            ChannelPlate(
                channel = channel,
                modifier = Modifier.size(84.mpx, 60.mpx),
            )
            // weight(1f) gives the text column whatever width is left after the fixed plate and
            // the spacing, so a long name is ellipsized rather than widening the card.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxHeight(),
            ) {
                Text(
                    text = channel.name,
                    color = StageColors.Text,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    style = stageText(20, 700),
                )
                // Without a programme the card shows only the channel name, with no time text and
                // no progress bar.
                if (programme != null) {
                    // Worked example: 90_001 ms left gives (90_001 + 59_999) / 60_000 = 2 minutes,
                    // and exactly 60_000 ms gives 1. A programme that has already ended gives a
                    // negative value, which is clamped to 0 and reported as 0 minutes.
                    val remaining = programme.stopMs - now
                    // Round the remaining time up to whole minutes.
                    val minutesLeft = ((remaining.coerceAtLeast(0L) + 59_999L) / 60_000L)
                    val metaText = timeLeftText(minutesLeft)
                    Spacer(Modifier.height(3.mpx))
                    // HomeLiveRow sets oneLine only for ON_NOW rows. That layout joins the title
                    // and the time left with the separator resource on one line, while the other
                    // layout puts them on two lines.
                    if (oneLine) {
                        Text(
                            text = "${programme.title}${stringResource(R.string.content_epg_bits_separator)}$metaText",
                            color = StageColors.Muted,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            style = stageText(15, 400),
                        )
                        Spacer(Modifier.height(12.mpx))
                    } else {
                        Text(
                            text = programme.title,
                            color = StageColors.Muted,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            style = stageText(15, 400),
                        )
                        Spacer(Modifier.height(3.mpx))
                        Text(
                            text = metaText,
                            color = StageColors.Muted,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            style = stageText(15, 400),
                        )
                        Spacer(Modifier.height(10.mpx))
                    }
                    // The outer box is the full-width track and the inner box fills the progress
                    // fraction of it. For example, 0.25 paints the gradient over the left quarter.
                    val progress = programmeProgress(programme, now)
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(5.mpx)
                            .clip(RoundedCornerShape(3.mpx))
                            .background(StageColors.Ink.copy(alpha = 0.12f)),
                    ) {
                        Box(
                            modifier = Modifier
                                .fillMaxWidth(progress)
                                .height(5.mpx)
                                .clip(RoundedCornerShape(3.mpx))
                                .background(
                                    Brush.horizontalGradient(
                                        listOf(accent.accent, accent.focus),
                                    ),
                                ),
                        )
                    }
                }
            }
        }
    }
}

@Composable
fun ChannelPlate(channel: ChannelEntity, modifier: Modifier = Modifier) {
    // The fallback text is the channel number when one is set, otherwise the first character of
    // the name upper-cased. An empty name produces empty text.
    ChannelLogoTile(
        logoUrl = getDisplayLogoUrl(channel),
        modifier = modifier.clip(RoundedCornerShape(StageRadii.Plate)),
        containerColor = StageColors.ControlFill,
    ) {
        Text(
            text = channel.number?.toString() ?: channel.name.take(1).uppercase(),
            color = StageColors.Text,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            style = stageText(18, 800),
        )
    }
}

/**
 * Picks the first programme whose interval starts at or before now and stops after it, so a
 * programme stopping exactly at now does not match. Returns null for an empty list or when nothing
 * covers now.
 */
private fun currentProgramme(programmes: List<EpgProgrammeEntity>, now: Long): EpgProgrammeEntity? =
    programmes.firstOrNull { it.startMs <= now && it.stopMs > now }

private fun programmeProgress(programme: EpgProgrammeEntity, now: Long): Float {
    // The length is clamped to at least 1 ms, so a programme with equal or reversed start and stop
    // times does not divide by zero.
    val length = (programme.stopMs - programme.startMs).coerceAtLeast(1L)
    // Worked example: start 1_000, stop 61_000, now 31_000 gives 30_000 / 60_000 = 0.5. A now
    // before the start clamps to 0 and a now after the stop clamps to 1.
    return ((now - programme.startMs).toFloat() / length.toFloat()).coerceIn(0f, 1f)
}
