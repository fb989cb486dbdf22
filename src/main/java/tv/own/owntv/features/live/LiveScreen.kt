package tv.own.owntv.features.live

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
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.paging.compose.collectAsLazyPagingItems
import androidx.tv.material3.Text
import tv.own.owntv.R
import tv.own.owntv.core.database.entity.ChannelEntity
import tv.own.owntv.core.live.LiveKey
import tv.own.owntv.core.live.serialize
import tv.own.owntv.ui.components.OwnTVIcon
import tv.own.owntv.ui.stage.StageSurface
import tv.own.owntv.ui.theme.StageColors
import tv.own.owntv.ui.theme.mpx
import tv.own.owntv.ui.theme.stageText

/**
 * The live section: the category rail with counts beside the chosen row's channels with their
 * programme on now. OK on a channel previews it in place; OK on the channel that is previewing
 * opens it full screen through [onWatch]. A long press toggles the favourite.
 */
@Composable
fun LiveScreen(vm: LiveViewModel, onWatch: (ChannelEntity) -> Unit, modifier: Modifier = Modifier) {
    val rail by vm.railItems.collectAsStateWithLifecycle()
    val counts by vm.railCounts.collectAsStateWithLifecycle()
    val key by vm.selectedKey.collectAsStateWithLifecycle()
    val selected by vm.selected.collectAsStateWithLifecycle()
    val favorites by vm.favoriteIds.collectAsStateWithLifecycle()
    val nowPlaying by vm.nowPlaying.collectAsStateWithLifecycle()
    val channels = vm.channels.collectAsLazyPagingItems()
    // Now-playing lines are read for what the list has loaded.
    LaunchedEffect(channels.itemCount) { vm.loadNowPlaying(channels.itemSnapshotList.items) }
    Row(modifier.fillMaxSize().padding(24.mpx), horizontalArrangement = Arrangement.spacedBy(24.mpx)) {
        LazyColumn(Modifier.width(360.mpx).fillMaxHeight(), verticalArrangement = Arrangement.spacedBy(6.mpx)) {
            items(rail, key = { serialize(it.key) }) { item ->
                StageSurface(onClick = { vm.selectKey(item.key) }, radius = 12.mpx, modifier = Modifier.fillMaxWidth()) {
                    Row(Modifier.fillMaxWidth().padding(14.mpx), verticalAlignment = Alignment.CenterVertically) {
                        Column(Modifier.weight(1f)) {
                            Text(railLabel(item), style = stageText(size = 20, weight = if (item.key == key) 800 else 500), color = StageColors.Text)
                            item.sourceName?.let { Text(it, style = stageText(size = 14, weight = 400), color = StageColors.Muted) }
                        }
                        counts[item.key]?.let { Text("$it", style = stageText(size = 16, weight = 500), color = StageColors.Muted) }
                    }
                }
            }
        }
        LazyColumn(Modifier.weight(1f).fillMaxHeight(), verticalArrangement = Arrangement.spacedBy(6.mpx)) {
            items(channels.itemCount) { index ->
                val ch = channels[index] ?: return@items
                StageSurface(
                    onClick = { if (selected?.id == ch.id) onWatch(ch) else vm.preview(ch) },
                    onLongClick = { vm.toggleFavorite(ch) },
                    radius = 12.mpx,
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    Row(Modifier.fillMaxWidth().padding(14.mpx), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(14.mpx)) {
                        Text(vm.channelNumberLabel(ch), style = stageText(size = 18, weight = 600), color = StageColors.Muted, modifier = Modifier.width(64.mpx))
                        Column(Modifier.weight(1f)) {
                            Text(ch.name, style = stageText(size = 20, weight = if (selected?.id == ch.id) 800 else 500), color = StageColors.Text)
                            nowPlaying[ch.id]?.let { Text(it.title, style = stageText(size = 15, weight = 400), color = StageColors.Muted) }
                        }
                        if (ch.id in favorites) OwnTVIcon(OwnTVIcon.STAR, StageColors.RatingStar, Modifier.size(22.mpx), filled = true)
                    }
                }
            }
        }
    }
}

@Composable
private fun railLabel(item: LiveRailItem): String = when (item.key) {
    LiveKey.Favorites -> stringResource(R.string.content_category_favorites)
    LiveKey.Recent -> stringResource(R.string.content_category_history)
    else -> item.label
}
