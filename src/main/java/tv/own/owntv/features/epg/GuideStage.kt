/*
 * Draws a TV programme guide as a column of channel rows, each a name plus a programme strip, with
 * the focused programme's title, times and description above. One preview key handler on the
 * column drives everything. `row` indexes the channel list, and `focusTime` is a timestamp that
 * picks the focused programme on that row, so left and right step between programme edges rather
 * than by index. OK goes through `activate`, which either tunes, plays catch-up, adds a reminder
 * or opens details. The nullable `details` and `chooser` slots show the detail dialog and the
 * catch-up player chooser after the grid.
 */
package tv.own.owntv.features.epg

import android.view.KeyEvent
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.tv.material3.Text
import kotlinx.coroutines.launch
import tv.own.owntv.R
import tv.own.owntv.core.database.entity.ChannelEntity
import tv.own.owntv.core.database.entity.EpgProgrammeEntity
import tv.own.owntv.core.database.entity.RecordingEntity
import tv.own.owntv.core.recording.RecordingManager
import tv.own.owntv.core.settings.SettingsRepository.CatchupPlayer
import tv.own.owntv.ui.format.rememberSystemTimeFormatter
import tv.own.owntv.ui.theme.StageColors
import tv.own.owntv.ui.theme.mpx
import tv.own.owntv.ui.theme.stageText

/** Sizes of the guide grid. */
object GuideGridDefaults {
    /**
     * Horizontal scale of every strip: a 30-minute programme spans 30 × 6 = 180 of these units.
     */
    val pxPerMin: Dp = 6.mpx
    val rowHeight: Dp = 76.mpx
    /**
     * Used only when no width shares have been loaded.
     */
    val channelWidth: Dp = 300.mpx
    /**
     * Number of channel rows composed at once; the window is centred on the focused row where the
     * list allows.
     */
    const val VISIBLE_ROWS = 8
}

/**
 * The programme guide: one row per channel with its programme strip, the focused programme's
 * details above. Up/down move by channel, left/right by programme. OK on the programme airing
 * now tunes the channel with the visible channels as the zap list; on a past programme it plays
 * catch-up (internal or external player, or asks, as set); on a future one it sets a reminder.
 * MENU opens the programme's detail dialog.
 */
@Composable
fun GuideStage(
    vm: EpgViewModel,
    onChannelSelected: (channel: ChannelEntity, zapList: List<ChannelEntity>) -> Unit,
    onPlayCatchup: (channel: ChannelEntity, programme: EpgProgrammeEntity) -> Unit,
    modifier: Modifier = Modifier,
) {
    val state by vm.uiState.collectAsState()
    val reminders by vm.reminderList.collectAsState()
    val recordings by vm.recordingList.collectAsState()
    val rules by vm.ruleList.collectAsState()
    val favorites by vm.favoriteIds.collectAsState()
    val shares by vm.widthShares.collectAsState()
    // INTERNAL applies until the settings flow emits, so an early OK on a past programme plays
    // in-app.
    val catchupPlayer by vm.settings.catchupPlayer.collectAsState(CatchupPlayer.INTERNAL)
    val scope = rememberCoroutineScope()
    val timeFormatter = rememberSystemTimeFormatter()
    // Index into `state.channels`; it is not clamped when the list shrinks, and `getOrNull` below
    // then yields no focused channel.
    var row by remember { mutableIntStateOf(0) }
    // Keyed on `windowStart`, so shifting the guide window resets focus to the current time.
    var focusTime by remember(state.windowStart) { mutableStateOf(state.now) }
    var details by remember { mutableStateOf<Pair<ChannelEntity, EpgProgrammeEntity>?>(null) }
    var chooser by remember { mutableStateOf<Pair<ChannelEntity, EpgProgrammeEntity>?>(null) }
    val channels = state.channels
    // Example with 20 channels: row 10 gives 10 - 4 = 6, showing rows 6..13. Row 18 gives 14,
    // capped to 12 so the last 8 fill the screen. With fewer than 8 channels the cap is negative
    // and `coerceAtLeast(0)` pins it to 0.
    val first = (row - GuideGridDefaults.VISIBLE_ROWS / 2)
        .coerceAtMost(channels.size - GuideGridDefaults.VISIBLE_ROWS).coerceAtLeast(0)
    val visible = channels.drop(first).take(GuideGridDefaults.VISIBLE_ROWS)
    val focusedChannel = channels.getOrNull(row)
    val focusedRow by produceState(emptyList<EpgProgrammeEntity>(), focusedChannel, state.windowStart) {
        // The produced value survives key changes, so it is cleared first; otherwise the previous
        // channel's programmes would be matched against `focusTime` while the new ones load.
        value = emptyList()
        value = focusedChannel?.let { vm.programmes(it) } ?: emptyList()
    }
    // Half-open match: a `focusTime` equal to one programme's `stopMs` selects the next programme,
    // which the right key relies on.
    val focused = focusedRow.firstOrNull { it.startMs <= focusTime && focusTime < it.stopMs }
    val focus = remember { FocusRequester() }
    // Runs again when channels go from none to some; `runCatching` swallows any exception from the
    // focus request.
    LaunchedEffect(channels.isNotEmpty()) { runCatching { focus.requestFocus() } }

    // Judges the focused programme against the wall clock, not `state.now`.
    fun activate() {
        val channel = focusedChannel ?: return
        val programme = focused
        val now = System.currentTimeMillis()
        // A programme that neither airs now nor has ended falls to the last branch and gets a
        // reminder.
        when {
            // Gaps with no programme also tune. The zap list is only the visible rows, at most 8.
            programme == null || (programme.startMs <= now && now < programme.stopMs) -> onChannelSelected(channel, visible)
            programme.stopMs <= now -> when {
                // A past programme the view model cannot replay opens the detail dialog instead.
                !vm.canCatchup(channel, programme, now) -> details = channel to programme
                // Any catch-up setting other than INTERNAL or EXTERNAL falls to the chooser
                // dialog.
                catchupPlayer == CatchupPlayer.INTERNAL -> onPlayCatchup(channel, programme)
                catchupPlayer == CatchupPlayer.EXTERNAL -> scope.launch { vm.playCatchupExternal(channel, programme) }
                else -> chooser = channel to programme
            }
            else -> scope.launch { vm.addReminder(channel, programme) }
        }
    }

    val density = LocalDensity.current
    val pxPerMin = with(density) { GuideGridDefaults.pxPerMin.toPx() }
    // Keeps an hour of airtime left of `focusTime`. Example: 90 minutes after `windowStart`
    // scrolls (90 - 60) × `pxPerMin` px; within the first hour it clamps to 0.
    val scrollPx = (((focusTime - state.windowStart) / 60_000f - 60f) * pxPerMin).toInt().coerceAtLeast(0)
    Column(
        modifier
            .fillMaxSize()
            .padding(24.mpx)
            .focusRequester(focus)
            .onPreviewKeyEvent { event ->
                if (event.nativeKeyEvent.action != KeyEvent.ACTION_DOWN || channels.isEmpty()) return@onPreviewKeyEvent false
                // Key-up events, and every key while there are no channels, return false above so
                // they propagate. Handled keys return true below to stop further dispatch.
                when (event.nativeKeyEvent.keyCode) {
                    // Changing rows keeps `focusTime`, so the new row focuses whichever programme
                    // covers the same moment.
                    KeyEvent.KEYCODE_DPAD_UP -> row = (row - 1).coerceAtLeast(0)
                    KeyEvent.KEYCODE_DPAD_DOWN -> row = (row + 1).coerceAtMost(channels.size - 1)
                    // Lands 1 ms before the focused programme's start, inside the previous one. In
                    // a gap it steps back 30 minutes, never before `windowStart`.
                    KeyEvent.KEYCODE_DPAD_LEFT ->
                        focusTime = (focused?.startMs?.minus(1) ?: (focusTime - 30 * 60_000L)).coerceAtLeast(state.windowStart)
                    // `stopMs` is inside the next programme by the half-open rule. Gaps step 30
                    // minutes, capped at `windowEnd - 1` so the focus stays in the window.
                    KeyEvent.KEYCODE_DPAD_RIGHT ->
                        focusTime = (focused?.stopMs ?: (focusTime + 30 * 60_000L)).coerceAtMost(state.windowEnd - 1)
                    KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER -> activate()
                    // Does nothing in a gap.
                    KeyEvent.KEYCODE_MENU -> focused?.let { p -> focusedChannel?.let { details = it to p } }
                    else -> return@onPreviewKeyEvent false
                }
                true
            }
            .focusable(),
    ) {
        Text(stringResource(R.string.content_epg_title), style = stageText(30, 700), color = StageColors.Text)
        Spacer(Modifier.height(12.mpx))
        // With no channels, a centred empty-state box fills the column and the heading and rows
        // are skipped.
        if (channels.isEmpty()) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                ComposableSingletonsGuideStage.lambda_1214390504()
            }
            return@Column
        }
        Text(
            text = focused?.let {
                // Gaps show the no-programme string instead of a title and time range.
                it.title + "  " + stringResource(R.string.content_epg_time_range, timeFormatter(it.startMs), timeFormatter(it.stopMs))
            } ?: stringResource(R.string.content_epg_no_programme),
            style = stageText(22, 600),
            color = StageColors.Text,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        Text(
            text = focused?.description.orEmpty(),
            style = stageText(16, 400),
            color = StageColors.Muted,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
        Spacer(Modifier.height(12.mpx))
        // Rows are composed by position without keys, so each row's state belongs to its slot
        // rather than to its channel.
        visible.forEach { channel ->
            val programmes by produceState(emptyList<EpgProgrammeEntity>(), channel, state.windowStart) {
                // When the visible window shifts, a slot shows the list it last held until the new
                // channel's load finishes.
                value = vm.programmes(channel)
            }
            // Compared by id rather than by index.
            val isFocusedRow = channel.id == focusedChannel?.id
            Row(Modifier.fillMaxWidth().height(GuideGridDefaults.rowHeight).padding(vertical = 4.mpx)) {
                // With width shares, the name and the strip split the row by their weights.
                // Without them, the name takes `channelWidth` and the strip's weight 1 takes all
                // remaining width.
                Text(
                    text = channel.name,
                    modifier = (shares?.let { Modifier.weight(it.channels.toFloat()) } ?: Modifier.width(GuideGridDefaults.channelWidth)).padding(end = 12.mpx),
                    style = stageText(18, if (isFocusedRow) 700 else 500),
                    color = if (isFocusedRow) StageColors.Text else StageColors.Muted,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Box(Modifier.weight(shares?.epg?.toFloat() ?: 1f).fillMaxSize()) {
                    // Only the focused row receives `focusTime`. All rows share `scrollPx`, so
                    // they scroll in step. Recordings and reminders are matched to this channel
                    // and passed as start times.
                    ProgrammeStripCanvas(
                        programmes = programmes,
                        windowStart = state.windowStart,
                        windowEnd = state.windowEnd,
                        now = state.now,
                        focusTime = if (isFocusedRow) focusTime else null,
                        catchupIds = if (channel.catchup) {
                            // Checked per programme against `state.now`, and only for channels
                            // flagged for catch-up.
                            programmes.filter { vm.canCatchup(channel, it, state.now) }.map { it.id }.toSet()
                        } else emptySet(),
                        recordingStarts = recordings.filter { it.channelId == channel.id }.map { it.programmeStartMs }.toSet(),
                        reminderStarts = reminders.filter { it.channelId == channel.id }.map { it.startMs }.toSet(),
                        scrollPx = scrollPx,
                    )
                }
            }
        }
    }
    // Each action that leaves the dialog clears `details` first, so the dialog closes before the
    // callback acts.
    details?.let { (channel, programme) ->
        val recording = recordings.firstOrNull { it.channelId == channel.id && it.programmeStartMs == programme.startMs }
        // Series rules match on channel plus the normalized title, so differently cased or
        // formatted titles can share one rule.
        val rule = rules.firstOrNull { it.channelId == channel.id && it.titleKey == RecordingManager.normalizeTitle(programme.title) }
        // Read on each composition of the dialog, so a programme that ends while it is open
        // switches to the archive path.
        val ended = programme.stopMs <= System.currentTimeMillis()
        // Another recording of the same source whose window overlaps this programme's.
        val clash by produceState<RecordingEntity?>(null, channel.id, programme.startMs, recordings) {
            // Keyed on `recordings`, so the clash is recomputed whenever the recording list
            // changes.
            value = vm.recordings.clashWith(channel.sourceId, programme.startMs, programme.stopMs)
        }
        ProgrammeDetailDialog(
            channelName = channel.name,
            programme = programme,
            loadDescription = vm::description,
            canCatchup = vm.canCatchup(channel, programme),
            isFavorite = channel.id in favorites,
            onToggleFavorite = { scope.launch { vm.toggleFavorite(channel) } },
            onWatch = {
                details = null
                onChannelSelected(channel, visible)
            },
            onPlayCatchup = {
                details = null
                onPlayCatchup(channel, programme)
            },
            onDismiss = { details = null },
            catchupPlayer = catchupPlayer,
            onPlayCatchupExternal = {
                details = null
                scope.launch { vm.playCatchupExternal(channel, programme) }
            },
            // An ended programme can only be recorded from its channel's archive.
            canRecord = !ended || vm.canCatchup(channel, programme),
            recording = recording,
            clashWith = clash?.title,
            // Scheduled with the pre/post roll; a programme on air starts recording at once, an ended one from the archive.
            onRecord = {
                scope.launch {
                    // The profile is read when the button is pressed, not when the dialog opened.
                    val profileId = vm.settings.activeProfileIdNow()
                    // An ended programme needs an archive URL; when none comes back, the match
                    // summary is set to CatchupUnavailable instead.
                    if (!ended) vm.recordings.schedule(profileId, channel, programme)
                    else vm.catchupUrlFor(channel, programme)?.let { vm.recordings.recordArchive(profileId, channel, programme, it) }
                        ?: run { vm._matchSummary.value = EpgMatchSummary.CatchupUnavailable }
                }
            },
            onStopRecording = { recording?.let { scope.launch { vm.recordings.stop(it.id) } } },
            onCancelRecording = { recording?.let { scope.launch { vm.recordings.cancel(it.id) } } },
            seriesRuleActive = rule != null,
            onRecordSeries = { scope.launch { vm.recordings.addRule(vm.settings.activeProfileIdNow(), channel, programme.title) } },
            onStopSeries = { rule?.let { scope.launch { vm.recordings.removeRule(it) } } },
        )
    }
    // Both choices clear `chooser` before playing, closing the chooser.
    chooser?.let { (channel, programme) ->
        CatchupPlayerChooser(
            onInternal = {
                chooser = null
                onPlayCatchup(channel, programme)
            },
            onExternal = {
                chooser = null
                scope.launch { vm.playCatchupExternal(channel, programme) }
            },
            onDismiss = { chooser = null },
        )
    }
}
