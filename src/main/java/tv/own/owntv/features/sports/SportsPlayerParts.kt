/*
 * Composables for the sports player overlay: a score line under the playing match, a right-hand
 * rail listing every channel for the event, and a goal toast. MatchScoreLine follows live score
 * updates from SportsPlayback and picks fixture or score text plus a muted status tail.
 * OtherChannelsPanel opens a popup and moves focus to the first row that is not already playing.
 * Choosing a row either switches channel or closes the rail. GoalToast turns a MatchAlert into
 * score, scorer and clock text, using the same MatchNotifications helpers as the other two.
 */
package tv.own.owntv.features.sports

import androidx.compose.foundation.background
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.em
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.tv.material3.Text
import kotlinx.coroutines.delay
import tv.own.owntv.R
import tv.own.owntv.core.sports.MatchAlert
import tv.own.owntv.core.sports.MatchNotifications
import tv.own.owntv.core.sports.model.Match
import tv.own.owntv.core.sports.model.MatchState
import tv.own.owntv.ui.components.OwnTVPopup
import tv.own.owntv.ui.components.trapAllFocusExit
import tv.own.owntv.ui.stage.StageKeyHints
import tv.own.owntv.ui.stage.StageTag
import tv.own.owntv.ui.theme.StageColors
import tv.own.owntv.ui.theme.mpx
import tv.own.owntv.ui.theme.stageText

/**
 * Always the last element of the status tail in MatchScoreLine, whichever branch builds the rest.
 */
private const val ESPN = "ESPN"
private const val GOAL_MARK = "\u26bd"

@Composable
fun MatchScoreLine(
    playback: SportsPlayback,
    match: Match,
    spoilerFree: Boolean,
) {
    // Seed with the catalogue match so the line renders before the first score update arrives.
    val match2 = match
    // Keying remember on the match key keeps the same flow across recompositions and rebuilds it
    // only when a different match arrives; collection pauses while the lifecycle is below STARTED.
    val matchState by remember(match2.key) { playback.score(match2) }
        .collectAsStateWithLifecycle(initialValue = match2)
    val ctx = LocalContext.current
    // Used both as a prefix and as the joiner, so the tail reads as a continuation of the score
    // text: live clock "67'" gives parts ["67'", "ESPN"] and renders as bits + "67'" + bits +
    // "ESPN".
    val bits = stringResource(R.string.content_epg_bits_separator)

    Row(
        modifier = Modifier.padding(top = 6.mpx),
        horizontalArrangement = Arrangement.spacedBy(10.mpx),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Shown only while the match is live, so pre-match and finished matches start directly
        // with the text.
        if (matchState.isLive) LiveMark(stringResource(R.string.player_live), 15f)
        // Pre-match there is no score yet, so lead with the fixture instead — "Barcelona vs Real Madrid".
        // Spoiler-free mode shows the fixture too.
        val preMatch = matchState.state == MatchState.PRE
        // First configured locale; dayOf uses it to format the weekday.
        val txt = LocalConfiguration.current.locales[0]
        val today = stringResource(R.string.content_epg_today)
        // Spoiler-free wins even during a live match, so no score is ever shown in that mode.
        Text(
            text = if (spoilerFree || preMatch) MatchNotifications.pair(ctx, matchState)
            else MatchNotifications.scoreLine(ctx, matchState),
            style = stageText(19, 700),
            color = StageColors.Text, maxLines = 1, overflow = TextOverflow.Ellipsis,
        )
        // Clock · ESPN live, day · time · ESPN scheduled; a final keeps just status · channel.
        val start = matchState.startMs
        // listOfNotNull drops missing pieces, so a finished match with no statusText leaves just
        // ["ESPN"], and a pre-match with no time gives [day, "ESPN"].
        val parts = when {
            matchState.isLive -> listOfNotNull(clockText(matchState))
            // When dayOf yields null, the localized "today" string is used instead, so the day
            // slot is never empty pre-match.
            preMatch -> listOfNotNull(dayOf(start, txt) ?: today, timeText(start))
            else -> listOfNotNull(matchState.statusText)
        } + ESPN
        Text(
            bits + parts.joinToString(bits), style = stageText(19, 400),
            color = StageColors.Muted, maxLines = 1, overflow = TextOverflow.Ellipsis,
        )
    }
}

/** The right rail over the player: every channel carrying this event, with the playing option muted. */
@Composable
fun OtherChannelsPanel(
    session: SportsSession,
    playingId: Long?,
    onSwitch: (SportsSession, Int) -> Unit,
    onDismiss: () -> Unit,
) {
    val firstRow = remember { FocusRequester() }
    // The short delay gives the popup and the lazy list time to lay out the target row;
    // runCatching absorbs the exception requestFocus throws if that row's requester is not
    // attached yet.
    LaunchedEffect(Unit) { delay(60); runCatching { firstRow.requestFocus() } }

    val ctx = LocalContext.current
    val locale = LocalConfiguration.current.locales[0]
    OwnTVPopup(onDismissRequest = onDismiss, stageLayout = true) {
        Box(modifier = Modifier.fillMaxSize()) {
            // Fixed-width column pinned to the right edge at full height; the nearly opaque
            // background leaves the video faintly visible.
            Column(
                modifier = Modifier
                    .align(Alignment.CenterEnd)
                    .width(630.mpx)
                    .fillMaxHeight()
                    .background(Color(0xF00A0F12))
                    .padding(horizontal = 36.mpx, vertical = 42.mpx)
                    .trapAllFocusExit()
                    .focusGroup(),
            ) {
                Text(
                    stringResource(R.string.sports_other_channels_title).uppercase(locale),
                    style = stageText(16.5f, 700, letterSpacing = 0.12.em), color = StageColors.Muted,
                    maxLines = 1, overflow = TextOverflow.Ellipsis,
                )
                // Name the fixture these rows are all carrying.
                Text(
                    MatchNotifications.pair(ctx, session.match), style = stageText(28.5f, 800),
                    color = StageColors.Text, maxLines = 1, overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.padding(top = 6.mpx),
                )
                // Unique languages in option order, capped at three: options in en, es, en, fr, de
                // produce en, es, fr. If no option has a language, the tag row is skipped.
                val langs = session.options.mapNotNull { it.facets.language }.distinct().take(3).map { languageName(it) }
                if (langs.isNotEmpty()) {
                    Row(Modifier.padding(top = 15.mpx), verticalAlignment = Alignment.Top) {
                        StageTag(langs.joinToString(", "))
                    }
                }
                LazyColumn(modifier = Modifier.weight(1f).padding(top = 15.mpx)) {
                    items(session.options.size) { i ->
                        val opt = session.options[i]
                        // With no playingId, no row is muted and every row switches.
                        val isPlaying = playingId != null && opt.channel.id == playingId
                        // Initial focus goes to the first option that isn't already playing.
                        val focusIndex = session.options.indexOfFirst {
                            playingId == null || it.channel.id != playingId
                        }.coerceAtLeast(0)
                        ChannelRow(
                            opt,
                            session.match,
                            {
                                // Choosing the channel already playing just closes the rail and
                                // does not switch.
                                if (!isPlaying) {
                                    onSwitch(session, i)
                                } else onDismiss()
                            },
                            null,
                            Modifier
                                .then(if (i == focusIndex) Modifier.focusRequester(firstRow) else Modifier)
                                .then(if (isPlaying) Modifier.alpha(0.6f) else Modifier),
                            isPlaying,
                        )
                    }
                }
                // The hints match the two actions the rail handles: OK switches, Back closes.
                StageKeyHints(
                    listOf(
                        stringResource(R.string.common_ok) to stringResource(R.string.sports_switch_channel),
                        stringResource(R.string.common_back) to stringResource(R.string.content_close),
                    ),
                    modifier = Modifier.padding(top = 18.mpx), textSize = 18,
                )
            }
        }
    }
}

/**
 * Toast for a goal in a match the user has alerts on, with the OK hint to switch to it.
 */
@Composable
fun GoalToast(alert: MatchAlert, modifier: Modifier = Modifier) {
    val ctx = LocalContext.current
    // Separator between the score line and the scorer text in the second line.
    val bits = stringResource(R.string.content_epg_bits_separator)
    // Scorer and match clock, when known; either may be absent.
    val scorer = listOfNotNull(
        alert.player,
        alert.match.clock?.display?.takeIf { it.isNotBlank() },
    ).joinToString(" ").takeIf { it.isNotBlank() }

    // The caller's modifier comes first, so the caller can place the toast while width, background
    // and padding stay fixed.
    Row(
        modifier
            .width(525.mpx)
            .background(Color(0xD906090B), RoundedCornerShape(21.mpx))
            .padding(horizontal = 24.mpx, vertical = 18.mpx),
        horizontalArrangement = Arrangement.spacedBy(18.mpx),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The goal glyph stays at the leading edge, outside the weighted column.
        Text(GOAL_MARK, style = stageText(33, 400), maxLines = 1, overflow = TextOverflow.Ellipsis)
        // Weight lets the text column take the space between the glyph and the OK tag, so long
        // text ellipsizes instead of pushing the tag out.
        Column(Modifier.weight(1f)) {
            Text(
                stringResource(R.string.sports_goal_toast), style = stageText(20, 800),
                color = StageColors.Text, maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
            // A null scorer is dropped. A player with clock "67'" renders as score, bits, then
            // player and "67'" separated by a space; with neither, only the score line shows.
            Text(
                listOfNotNull(MatchNotifications.scoreLine(ctx, alert.match), scorer).joinToString(bits),
                style = stageText(18, 400), color = StageColors.Muted,
                maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
        }
        // A single tag made of the OK label, the separator and the switch label, matching the
        // rail's OK hint.
        StageTag("${stringResource(R.string.common_ok)}${bits}${stringResource(R.string.sports_switch)}")
    }
}
