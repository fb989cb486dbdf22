package tv.own.owntv.features.shell.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextOverflow
import androidx.tv.material3.Text
import coil3.compose.AsyncImage
import tv.own.owntv.core.settings.SettingsRepository
import tv.own.owntv.core.ui.stage.PlaylistMark
import tv.own.owntv.ui.components.OwnTVIcon
import tv.own.owntv.ui.stage.StagePlaylistMark
import tv.own.owntv.ui.stage.StageProgress
import tv.own.owntv.ui.stage.StageRow
import tv.own.owntv.ui.stage.StageTool
import tv.own.owntv.ui.stage.backdropLeftWash
import tv.own.owntv.ui.stage.stageStillBack
import tv.own.owntv.ui.theme.LocalStagePalette
import tv.own.owntv.ui.theme.StageColors
import tv.own.owntv.ui.theme.StageRadii
import tv.own.owntv.ui.theme.gradientWash
import tv.own.owntv.ui.theme.mpx
import tv.own.owntv.ui.theme.stageText

/** A title's art filling its tile: the [poster] over the still backdrop with the [fallbackIcon], which shows until (or unless) it loads. */
@Composable
fun BoxScope.VodPosterArt(poster: String?, fallbackIcon: OwnTVIcon) {
    Box(Modifier.matchParentSize().background(stageStillBack), contentAlignment = Alignment.Center) {
        OwnTVIcon(fallbackIcon, StageColors.Dim, Modifier.size(44.mpx))
    }
    if (!poster.isNullOrBlank()) {
        AsyncImage(model = poster, contentDescription = null, modifier = Modifier.matchParentSize(), contentScale = ContentScale.Crop)
    }
}

/** A section header: the section [title] over the open category [label] and the [count]; [cinematic] shades the text to read over a backdrop. */
@Composable
fun VodHeader(title: String, label: String, count: String, cinematic: Boolean, modifier: Modifier = Modifier) {
    val shade = if (cinematic && !LocalStagePalette.current.isLight) Shadow(Color.Black.copy(alpha = 0.6f), blurRadius = 12f) else null
    Column(modifier, verticalArrangement = Arrangement.spacedBy(4.mpx)) {
        Text(title, color = StageColors.Text, style = stageText(40, 800).copy(shadow = shade), maxLines = 1)
        Row(horizontalArrangement = Arrangement.spacedBy(12.mpx), verticalAlignment = Alignment.CenterVertically) {
            Text(label, Modifier.weight(1f, fill = false), color = StageColors.Muted, style = stageText(20, 700).copy(shadow = shade), maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(count, color = StageColors.Dim, style = stageText(18, 600).copy(shadow = shade), maxLines = 1)
        }
    }
}

/** The sort tool of a section: shows the current [mode] and opens the sort choice. */
@Composable
fun VodSortTool(mode: SettingsRepository.SortMode, modifier: Modifier = Modifier, onClick: () -> Unit) {
    StageTool(null, onClick, modifier, OwnTVIcon.SORT, vodSortLabel(mode), OwnTVIcon.CHEVRON_DOWN)
}

/**
 * The focused title's backdrop at the top-right of the cinematic stage, washed into the stage on
 * its left and foot; [dim] darkens it further (behind open sheets).
 */
@Composable
fun VodCinematicBackdrop(url: String?, dim: Boolean, modifier: Modifier = Modifier) {
    if (url.isNullOrBlank()) return
    val wash = LocalStagePalette.current.wash
    Box(modifier.fillMaxWidth(0.72f).fillMaxHeight(0.78f)) {
        AsyncImage(model = url, contentDescription = null, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
        Box(Modifier.fillMaxSize().backdropLeftWash(arrayOf(0f to 1f, 0.35f to 0.7f, 0.7f to 0.15f, 1f to 0f)))
        Box(Modifier.fillMaxSize().gradientWash(true, 0.55f to Color.Transparent, 1f to wash))
        if (dim) Box(Modifier.fillMaxSize().background(StageColors.Scrim.copy(alpha = 0.5f)))
    }
}

/**
 * A row of the list layout: thumbnail, [title] and [meta] line, the [progressFraction] bar when
 * started and the playlist [badge]; OK plays ([onSelect]), a long press opens [onOpenMenu].
 */
@Composable
fun VodListRow(
    title: String,
    meta: String,
    imageUrl: String?,
    fallbackIcon: OwnTVIcon,
    progressFraction: Float?,
    badge: PlaylistMark?,
    onSelect: () -> Unit,
    onOpenMenu: () -> Unit,
    modifier: Modifier = Modifier,
) {
    StageRow(onSelect, 96.mpx, modifier.fillMaxWidth(), onLongClick = onOpenMenu) {
        Box(Modifier.size(54.mpx, 80.mpx).clip(RoundedCornerShape(StageRadii.Plate))) { VodPosterArt(imageUrl, fallbackIcon) }
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(6.mpx)) {
            Text(title, color = StageColors.ItemText, style = stageText(20, 700), maxLines = 1, overflow = TextOverflow.Ellipsis)
            if (meta.isNotEmpty()) Text(meta, color = StageColors.Muted, style = stageText(16, 500), maxLines = 1)
            progressFraction?.let { StageProgress(it, Modifier.fillMaxWidth(0.6f), flat = true) }
        }
        badge?.let { StagePlaylistMark(it) }
    }
}
