/*
 * Builds a full-window, read-only details overlay inside a popup from one MediaDetailsUi value. A
 * dimmed 16:9 backdrop band sits behind a scrolling column that holds the poster and header text,
 * genre tags, plot, a cast grid and a closing hint. Shortly after the popup opens, focus is
 * requested onto that column so its key handler receives remote input. Back calls onExit, while Up
 * and Down animate the single scroll state that the column also uses. Optional sections are left
 * out entirely when their data is null, blank or empty, and CastGrid falls back to initials when
 * no portrait resolves.
 */
package tv.own.owntv.features.shell.components

import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.animateScrollBy
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.em
import androidx.tv.material3.Text
import coil3.compose.AsyncImage
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import tv.own.owntv.R
import tv.own.owntv.core.metadata.CastMember
import tv.own.owntv.core.metadata.MetadataImages
import tv.own.owntv.ui.components.OwnTVPopup
import tv.own.owntv.ui.components.trapAllFocusExit
import tv.own.owntv.ui.stage.StageTag
import tv.own.owntv.ui.theme.LocalStagePalette
import tv.own.owntv.ui.theme.StageColors
import tv.own.owntv.ui.theme.mpx
import tv.own.owntv.ui.theme.mpxSp
import tv.own.owntv.ui.theme.stageAccent
import tv.own.owntv.ui.theme.gradientWash
import tv.own.owntv.ui.theme.stageText
import tv.own.owntv.ui.theme.stageTone

/**
 * Read-only media details overlay shown inside a popup. Back exits; D-pad
 * up/down scrolls the content.
 */
@Composable
fun MediaDetailsScreen(
    details: MediaDetailsUi,
    onExit: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The column's verticalScroll and the key handler share this one state, so key presses move
    // exactly the content the user sees.
    val scroll = rememberScrollState()
    val focusRequester = remember { FocusRequester() }
    val scope = rememberCoroutineScope()

    // Back (on key up) returns to the screen below. Up/Down scroll this
    // overlay; other keys are not consumed.
    val scrollStepPx = 260f
    // The handler is keyed on onExit, scope and scroll, so a new onExit passed by the caller
    // replaces the old callback instead of leaving a stale one in use. The branch order matters:
    // Back is tested before the event type, and all other keys act only on KeyDown.
    val onKeyEvent = remember(onExit, scope, scroll) {
        { event: KeyEvent ->
            when {
                // Both the down and up events of Back are consumed, but exit happens only on
                // KeyUp. The matching KeyDown is therefore not passed on to anything else while
                // the overlay is still open.
                event.key == Key.Back -> { if (event.type == KeyEventType.KeyUp) onExit(); true }
                // Every KeyUp and other non-down event for keys other than Back is returned as
                // unconsumed here, so only KeyDown can reach the scroll branches below.
                event.type != KeyEventType.KeyDown -> false
                // Each KeyDown, including auto-repeats while the key is held, launches its own
                // 260-pixel animated scroll. ScrollState keeps the position within its range, so
                // presses at the bottom end move nothing further.
                event.key == Key.DirectionDown -> { scope.launch { scroll.animateScrollBy(scrollStepPx) }; true }
                event.key == Key.DirectionUp -> { scope.launch { scroll.animateScrollBy(-scrollStepPx) }; true }
                else -> false
            }
        }
    }

    // One colour, derived from a fixed dark base and the current palette's page colour, drives the
    // solid background, the 35% dimming layer and both gradient washes.
    val scrim = stageTone(Color(0xFF070B0E), LocalStagePalette.current.page)
    // Dismissing the popup through its own request path also ends in onExit, the same as Back.
    OwnTVPopup(onDismissRequest = onExit, stageLayout = true) {
        // Move focus into the details shortly after the popup opens.
        LaunchedEffect(Unit) {
            // The short delay gives the column time to attach its requester. runCatching means a
            // failed request leaves focus unchanged instead of throwing out of the effect.
            delay(60)
            runCatching { focusRequester.requestFocus() }
        }
        // Full-window overlay.
        Box(
            modifier = modifier
                .fillMaxSize()
                .background(scrim)
                // Focus does not escape the overlay.
                .trapAllFocusExit(),
            contentAlignment = Alignment.TopStart,
        ) {
            // Optional backdrop image, dimmed by a tinted scrim.
            if (!details.backdropUrl.isNullOrBlank()) {
                // The image and the three layers after it all use full width at 16:9 and are
                // stacked at TopStart, so each layer covers exactly the same band.
                AsyncImage(
                    model = details.backdropUrl,
                    contentDescription = null,
                    modifier = Modifier
                        .fillMaxWidth()
                        .aspectRatio(16f / 9f),
                    contentScale = ContentScale.Crop,
                )
            }
            // This flat 35% layer is drawn even without a backdrop, so the band looks the same
            // either way.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .aspectRatio(16f / 9f)
                    .background(scrim.copy(alpha = 0.35f)),
            )
            // Fades tinted with the page tone so title and body stay legible.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .aspectRatio(16f / 9f)
                    .gradientWash(
                        false,
                        0.2f to Color.Transparent,
                        0.8f to scrim,
                    ),
            )
            // This second wash starts at 85% scrim at stop 0 and is fully transparent from stop
            // 0.6 onward.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .aspectRatio(16f / 9f)
                    .gradientWash(
                        true,
                        0f to scrim.copy(alpha = 0.85f),
                        0.6f to Color.Transparent,
                    ),
            )

            // focusRequester, onKeyEvent and focusable come before verticalScroll, so the whole
            // column is one focus target that gets the keys. The padding is inside the scroll,
            // which means the 300mpx top gap scrolls away together with the content.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .focusRequester(focusRequester)
                    .onKeyEvent(onKeyEvent)
                    .focusable()
                    .verticalScroll(scroll)
                    .padding(start = 120.mpx, top = 300.mpx, end = 120.mpx, bottom = 80.mpx),
            ) {
                // Bottom alignment lines up the poster's lower edge with the last line of the
                // header text.
                Row(
                    horizontalArrangement = Arrangement.spacedBy(36.mpx),
                    verticalAlignment = Alignment.Bottom,
                ) {
                    if (!details.posterUrl.isNullOrBlank()) {
                        AsyncImage(
                            model = details.posterUrl,
                            contentDescription = null,
                            modifier = Modifier
                                .width(220.mpx)
                                .aspectRatio(2f / 3f)
                                .clip(RoundedCornerShape(20.mpx)),
                            contentScale = ContentScale.Crop,
                        )
                    }
                    // weight(1f) gives the text column whatever width is left after the poster and
                    // the 36mpx gap. Without a poster, it takes the full row.
                    Column(
                        modifier = Modifier.weight(1f),
                        verticalArrangement = Arrangement.Top,
                    ) {
                        if (!details.subtitle.isNullOrBlank()) {
                            Text(
                                details.subtitle,
                                style = stageText(18, 800, 0.08.em),
                                color = stageAccent.accent,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                            )
                        }
                        // The title is the only header text shown unconditionally. It is limited
                        // to two lines and ends in an ellipsis.
                        Text(
                            details.title,
                            style = stageText(64, 800, (-1.5).mpxSp),
                            color = StageColors.Text,
                            maxLines = 2,
                            overflow = TextOverflow.Ellipsis,
                            modifier = Modifier.padding(top = 6.mpx),
                        )
                        // metaLine is tested only for blankness, not null, unlike the optional
                        // text fields above.
                        if (details.metaLine.isNotBlank()) {
                            Text(
                                details.metaLine,
                                style = stageText(22, 600),
                                color = StageColors.ItemText,
                                modifier = Modifier.padding(top = 12.mpx),
                            )
                        }
                        if (details.genres.isNotEmpty()) {
                            // Wrapped so long genre rows flow onto a second
                            // line instead of clipping.
                            FlowRow(
                                modifier = Modifier.padding(top = 16.mpx),
                                horizontalArrangement = Arrangement.spacedBy(10.mpx),
                                verticalArrangement = Arrangement.spacedBy(10.mpx),
                            ) {
                                details.genres.forEach { genre -> StageTag(label = genre) }
                            }
                        }
                    }
                }

                // Plot width is capped at 1300mpx to keep lines short on wide screens, and its
                // line height is set explicitly.
                if (!details.plot.isNullOrBlank()) {
                    DetailsLabel(stringResource(R.string.content_media_overview))
                    Text(
                        details.plot,
                        style = stageText(21, 400).copy(lineHeight = 32.55f.mpxSp),
                        color = StageColors.ItemText,
                        modifier = Modifier.widthIn(max = 1300.mpx),
                    )
                }

                if (details.cast.isNotEmpty()) {
                    DetailsLabel(stringResource(R.string.content_media_cast))
                    CastGrid(details.cast)
                }

                // The hint is always the last item, so it is reached only by scrolling to the end.
                Text(
                    stringResource(R.string.content_media_press_back),
                    style = stageText(16, 600),
                    color = StageColors.Dim,
                    modifier = Modifier.padding(top = 40.mpx),
                )
            }
        }
    }
}

@Composable
private fun DetailsLabel(text: String) {
    // Uppercasing uses the first configured locale, so locale-specific case rules apply to section
    // headings.
    Text(
        text.uppercase(LocalConfiguration.current.locales[0]),
        style = stageText(15, 800, 0.13.em),
        color = StageColors.Dim,
        modifier = Modifier.padding(top = 44.mpx, bottom = 14.mpx),
    )
}

/**
 * Cast grid: circular headshots with the member's name below. Members without
 * a profile image get an initials card instead.
 */
@Composable
private fun CastGrid(cast: List<CastMember>) {
    // Each member takes a fixed 132mpx column, and the FlowRow wraps these onto new rows once the
    // width is filled.
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(28.mpx),
        verticalArrangement = Arrangement.spacedBy(24.mpx),
    ) {
        cast.forEach { member ->
            Column(
                modifier = Modifier.width(132.mpx),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // A null result from MetadataImages.profile selects the initials branch below.
                val portrait = MetadataImages.profile(member.profilePath)
                // A 112mpx box with a 56mpx corner radius, which is half its size, clips to a
                // circle.
                Box(
                    modifier = Modifier
                        .size(112.mpx)
                        .clip(RoundedCornerShape(56.mpx))
                        .background(StageColors.Ink.copy(alpha = 0.06f)),
                    contentAlignment = Alignment.Center,
                ) {
                    if (portrait != null) {
                        AsyncImage(
                            model = portrait,
                            contentDescription = null,
                            modifier = Modifier.fillMaxSize(),
                            contentScale = ContentScale.Crop,
                        )
                    } else {
                        // Splitting on single spaces and taking the first two non-empty parts
                        // turns "Mary Jane Watson" into "MJ". Extra spaces only yield empty parts,
                        // which firstOrNull drops, and a blank name yields an empty string. Unlike
                        // DetailsLabel, uppercase() here does not use the configured locale.
                        val initials = member.name
                            .split(' ')
                            .mapNotNull { it.firstOrNull() }
                            .take(2)
                            .joinToString("")
                            .uppercase()
                        Text(
                            initials,
                            style = stageText(26, 800),
                            color = StageColors.Muted,
                        )
                    }
                }
                // The name is centred under the headshot and wraps to at most two lines within the
                // 132mpx column.
                Text(
                    member.name,
                    style = stageText(16, 600),
                    color = StageColors.ItemText,
                    textAlign = TextAlign.Center,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.padding(top = 10.mpx),
                )
            }
        }
    }
}
