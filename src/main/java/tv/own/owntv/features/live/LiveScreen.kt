/*
 * Lays out the live section in two columns: a category rail and, beside it, either the chosen
 * category's paged channels or one channel's past programmes. The view model supplies every list
 * and lookup as state. Taps go back to it to choose a category, preview, favourite or open the
 * archive, while full-screen watching and catch-up playback leave through the callbacks. Focus is
 * moved by hand when the right column switches: into the first programme when the archive opens,
 * back to the channels after Back, and onto the last watched channel once its page loads.
 */
package tv.own.owntv.features.live

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.focusRestorer
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.paging.compose.collectAsLazyPagingItems
import androidx.tv.material3.Text
import kotlinx.coroutines.flow.first
import org.koin.compose.koinInject
import tv.own.owntv.R
import tv.own.owntv.core.database.entity.ChannelEntity
import tv.own.owntv.core.database.entity.EpgProgrammeEntity
import tv.own.owntv.core.download.DownloadWatchGuard
import tv.own.owntv.core.live.LiveKey
import tv.own.owntv.core.live.serialize
import tv.own.owntv.ui.components.OwnTVIcon
import tv.own.owntv.ui.components.enterFocus
import tv.own.owntv.ui.format.rememberBestDateFormatter
import tv.own.owntv.ui.stage.StagePlaylistMark
import tv.own.owntv.ui.stage.StageSurface
import tv.own.owntv.ui.theme.StageColors
import tv.own.owntv.ui.theme.mpx
import tv.own.owntv.ui.theme.stageText

/**
 * The live section: the category rail with counts beside the chosen row's channels with their
 * programme on now. OK on a channel previews it in place; OK on the channel that is previewing
 * opens it full screen through [onWatch], as OK on any channel does with Live preview off, and
 * on a channel whose one-connection playlist a download holds (so the download guard asks which
 * of the two keeps the connection). A long press toggles the favourite. A channel being recorded
 * carries the red dot, and with several playlists each channel its playlist's badge.
 * In the Catch-up row OK on a channel lists its past programmes; one of them plays through
 * [onCatchup], and Back returns to the channels.
 */
@Composable
fun LiveScreen(
    vm: LiveViewModel,
    onWatch: (ChannelEntity) -> Unit,
    onCatchup: (ChannelEntity, EpgProgrammeEntity) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Each view model flow is collected only while the lifecycle is at least started, and any
    // change recomposes the screen.
    val rail by vm.railItems.collectAsStateWithLifecycle()
    val counts by vm.railCounts.collectAsStateWithLifecycle()
    val key by vm.selectedKey.collectAsStateWithLifecycle()
    val selected by vm.selected.collectAsStateWithLifecycle()
    val favorites by vm.favoriteIds.collectAsStateWithLifecycle()
    val nowPlaying by vm.nowPlaying.collectAsStateWithLifecycle()
    val marks by vm.playlistMarks.collectAsStateWithLifecycle()
    val recording by vm.recordingChannelIds.collectAsStateWithLifecycle()
    val channels = vm.channels.collectAsLazyPagingItems()
    val archive by vm.archive.collectAsStateWithLifecycle()
    // Treated as on until the setting's first value arrives.
    val previewOn by vm.settings.livePreviewEnabled.collectAsStateWithLifecycle(true)
    // Called with a channel's source id on OK; when it returns true, OK opens the player instead
    // of previewing.
    val holdsOnlyStream = koinInject<DownloadWatchGuard>().holdsOnlyStreamRef
    val time = rememberBestDateFormatter("EEEMMMdHm")
    // Focus enters the programmes as they open, and goes back to the channels as Back closes them.
    val archiveFocus = remember { FocusRequester() }
    // Attached to the channel list, which is only composed while no archive is open.
    val channelFocus = remember { FocusRequester() }
    // Set by Back so the focus move waits for the recomposition that brings the channel list back;
    // inside the handler the list does not yet exist.
    var backToChannels by remember { mutableStateOf(false) }
    // Enabled only while an archive is open; at other times Back goes to the handler further out.
    BackHandler(enabled = archive != null) { vm.closeArchive(); backToChannels = true }
    // Reset after moving focus so the next Back can trigger it again.
    LaunchedEffect(backToChannels) { if (backToChannels) { enterFocus(channelFocus); backToChannels = false } }
    // Remember the last item: focus enters the channels on the one watched last, scrolled into view.
    val lastId by produceState(-1L) { if (vm.settings.rememberLastLive.first()) value = vm.settings.lastLiveChannelId.first() }
    // Searched only among loaded pages, so it is -1 until the page with the last channel is in.
    val lastIndex = channels.itemSnapshotList.indexOfFirst { it?.id == lastId }
    val lastFocus = remember { FocusRequester() }
    val channelList = rememberLazyListState()
    // Keyed on whether the channel was found, so the list scrolls once when it first appears, not
    // on every later index shift.
    LaunchedEffect(lastIndex >= 0) { if (lastIndex >= 0) channelList.scrollToItem(lastIndex) }
    // Now-playing lines are read for what the list has loaded.
    LaunchedEffect(channels.itemCount) { vm.loadNowPlaying(channels.itemSnapshotList.items) }
    Row(modifier.fillMaxSize().padding(24.mpx), horizontalArrangement = Arrangement.spacedBy(24.mpx)) {
        LazyColumn(Modifier.width(360.mpx).fillMaxHeight(), verticalArrangement = Arrangement.spacedBy(6.mpx)) {
            // Keyed by the serialized rail key, so rows keep their identity as counts or labels
            // change.
            items(rail, key = { serialize(it.key) }) { item ->
                StageSurface(onClick = { vm.selectKey(item.key) }, radius = 12.mpx, modifier = Modifier.fillMaxWidth()) {
                    Row(Modifier.fillMaxWidth().padding(14.mpx), verticalAlignment = Alignment.CenterVertically) {
                        Column(Modifier.weight(1f)) {
                            Text(railLabel(item), style = stageText(size = 20, weight = if (item.key == key) 800 else 500), color = StageColors.Text)
                            item.sourceName?.let { Text(it, style = stageText(size = 14, weight = 400), color = StageColors.Muted) }
                        }
                        // A key missing from counts shows no number.
                        counts[item.key]?.let { Text("$it", style = stageText(size = 16, weight = 500), color = StageColors.Muted) }
                    }
                }
            }
        }
        // Copied to a local so the delegated state can be smart-cast and destructured.
        val open = archive
        if (open != null) {
            val (ch, programmes) = open
            LazyColumn(Modifier.weight(1f).fillMaxHeight(), verticalArrangement = Arrangement.spacedBy(6.mpx)) {
                item { Text(ch.name, style = stageText(size = 22, weight = 800), color = StageColors.Text) }
                items(programmes, key = { it.id }) { prog ->
                    val first = if (prog === programmes.first()) Modifier.focusRequester(archiveFocus) else Modifier
                    // Compares by identity with the first programme. The effect is keyed on the
                    // channel, so focus enters the list once per opened channel.
                    if (prog === programmes.first()) LaunchedEffect(ch.id) { enterFocus(archiveFocus) }
                    StageSurface(onClick = { onCatchup(ch, prog) }, radius = 12.mpx, modifier = Modifier.fillMaxWidth().then(first)) {
                        Column(Modifier.fillMaxWidth().padding(14.mpx)) {
                            Text(prog.title, style = stageText(size = 20, weight = 500), color = StageColors.Text)
                            Text(time(prog.startMs), style = stageText(size = 15, weight = 400), color = StageColors.Muted)
                        }
                    }
                }
            }
        } else LazyColumn(
            Modifier.weight(1f).fillMaxHeight().focusRequester(channelFocus)
                .focusRestorer(if (lastIndex >= 0) lastFocus else FocusRequester.Default).focusGroup(),
            channelList, verticalArrangement = Arrangement.spacedBy(6.mpx),
        ) {
            // When no earlier child can be restored, the list's focus restorer falls back to the
            // last watched row once it is loaded. Unloaded placeholder rows draw nothing.
            items(channels.itemCount) { index ->
                val ch = channels[index] ?: return@items
                // OK in the Catch-up row opens the archive. Otherwise it watches full screen when
                // this channel is the one previewing, when preview is off, or when a download
                // holds its playlist's connection, and it previews only when none of these holds.
                // With preview on, a first OK on a channel previews it and a second OK watches it.
                StageSurface(
                    onClick = { if (key == LiveKey.Catchup) vm.openArchive(ch) else if (selected?.id == ch.id || !previewOn || holdsOnlyStream(ch.sourceId)) onWatch(ch) else vm.preview(ch) },
                    onLongClick = { vm.toggleFavorite(ch) },
                    radius = 12.mpx,
                    modifier = Modifier.fillMaxWidth().then(if (index == lastIndex) Modifier.focusRequester(lastFocus) else Modifier),
                ) {
                    Row(Modifier.fillMaxWidth().padding(14.mpx), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(14.mpx)) {
                        // Fixed width, so names line up whatever the number's length.
                        Text(vm.channelNumberLabel(ch), style = stageText(size = 18, weight = 600), color = StageColors.Muted, modifier = Modifier.width(64.mpx))
                        Column(Modifier.weight(1f)) {
                            Text(ch.name, style = stageText(size = 20, weight = if (selected?.id == ch.id) 800 else 500), color = StageColors.Text)
                            // Nothing shows until loadNowPlaying has filled in this channel's
                            // entry.
                            nowPlaying[ch.id]?.let { Text(it.title, style = stageText(size = 15, weight = 400), color = StageColors.Muted) }
                        }
                        // The icons follow in a fixed order: recording dot, favourite star, then
                        // the playlist badge where the source has one.
                        if (ch.id in recording) OwnTVIcon(OwnTVIcon.REC, StageColors.Danger, Modifier.size(22.mpx), filled = true)
                        if (ch.id in favorites) OwnTVIcon(OwnTVIcon.STAR, StageColors.RatingStar, Modifier.size(22.mpx), filled = true)
                        marks[ch.sourceId]?.let { StagePlaylistMark(it) }
                    }
                }
            }
        }
    }
}

/**
 * Favorites and Recent use localized names; every other key shows the label it carries.
 */
@Composable
private fun railLabel(item: LiveRailItem): String = when (item.key) {
    LiveKey.Favorites -> stringResource(R.string.content_category_favorites)
    LiveKey.Recent -> stringResource(R.string.content_category_history)
    else -> item.label
}
