/*
 * Renders a fixed 16:9 rounded tile for a history entry and picks one visual by priority: a
 * channel plate, then artwork, then a type icon.
 */
package tv.own.owntv.features.more

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale

import coil3.compose.AsyncImage

import tv.own.owntv.core.model.MediaType
import tv.own.owntv.features.home.ChannelPlate
import tv.own.owntv.ui.components.OwnTVIcon
import tv.own.owntv.ui.stage.stageStillBack
import tv.own.owntv.ui.theme.StageColors
import tv.own.owntv.ui.theme.mpx

/** 16:9 Poster-Kachel: Logo/Poster oder MediaType-Icon als Fallback. */
@Composable
internal fun HistoryEntryTile(entry: HistoryEntry) {
    // Clipping comes before the background, so both the backdrop and a cropped image keep the
    // rounded corners.
    Box(
        modifier =
            Modifier.size(176.mpx, 99.mpx)
                .clip(RoundedCornerShape(14.mpx))
                .background(
                    stageStillBack,
                ),
        contentAlignment = Alignment.Center,
    ) {
        // Reading the property into a local lets the null check smart-cast it for ChannelPlate.
        val channel = entry.channel
        when {
            // A channel wins even when artwork is also set.
            channel != null -> ChannelPlate(channel, Modifier.size(110.mpx, 70.mpx))
            // Null, empty or blank art falls through to the icon; any type other than MOVIE, null
            // included, shows the series icon.
            !entry.art.isNullOrBlank() ->
                AsyncImage(
                    model = entry.art,
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                )
            else ->
                OwnTVIcon(
                    if (entry.type == MediaType.MOVIE) OwnTVIcon.MOVIES else OwnTVIcon.SERIES,
                    StageColors.Dim,
                    Modifier.size(36.mpx),
                )
        }
    }
}
