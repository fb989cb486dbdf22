/*
 * Lays out one episode row as three siblings in the caller's row: a fixed rounded thumbnail, a
 * text column that takes the remaining width, and a fixed-width slot for a resume bar. The column
 * shows the numbered title, then a line built from the air-date label and the caller-supplied
 * duration lookup, then the plot when it has text. The bar's fill comes from the playback progress
 * entity, except that completed episodes always show a full bar.
 */
package tv.own.owntv.features.series

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.tv.material3.Text
import tv.own.owntv.R
import tv.own.owntv.core.database.entity.EpisodeEntity
import tv.own.owntv.core.database.entity.MetadataCacheEntity
import tv.own.owntv.core.database.entity.PlaybackProgressEntity
import tv.own.owntv.core.database.entity.SeriesEntity
import tv.own.owntv.ui.format.localizedInteger
import tv.own.owntv.ui.stage.StageProgress
import tv.own.owntv.ui.theme.StageColors
import tv.own.owntv.ui.theme.mpx
import tv.own.owntv.ui.theme.stageText

/**
 * Compact series episode row content: thumbnail, identity + metadata,
 * plot when present, and resume progress.
 */
@Composable
internal fun RowScope.EpisodeItemContent(
    meta: MetadataCacheEntity?,
    series: SeriesEntity,
    ep: EpisodeEntity,
    title: String,
    durationSecs: (EpisodeEntity) -> Int?,
    focused: Boolean,
    completed: Boolean,
    plot: String?,
    progress: PlaybackProgressEntity?,
) {
    // The fixed size and clip give every row's thumbnail the same rounded box.
    Box(
        modifier = Modifier
            .size(224.mpx, 126.mpx)
            .clip(RoundedCornerShape(14.mpx)),
    ) {
        EpisodeStill(episodeStillUrl(meta, series, "w300"), null)
    }
    // weight(1f) gives the column whatever width the thumbnail and the 300-unit slot leave, so
    // long text ellipsizes instead of pushing the bar aside.
    Column(modifier = Modifier.weight(1f)) {
        Text(
            text = stringResource(
                R.string.content_episode_numbered,
                ep.episodeNumber.localizedInteger(false),
                title,
            ),
            style = stageText(24, 700),
            color = if (focused) StageColors.FxText else StageColors.Text,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        val dateStr = rememberAirDateLabel(ep, meta)
        // The lookup may return null, and episodeLine receives that null unchanged.
        val secs = durationSecs(ep)
        Text(
            text = episodeLine(dateStr, secs, null, completed),
            modifier = Modifier.padding(top = 4.mpx),
            style = stageText(17, 400),
            color = StageColors.Muted,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        // isNullOrBlank smart-casts plot to a non-null String for the Text below, and a null or
        // blank plot adds no line or padding.
        if (!plot.isNullOrBlank()) {
            Text(
                text = plot,
                modifier = Modifier.padding(top = 6.mpx),
                style = stageText(16, 400),
                color = StageColors.Muted,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
    // Resume bar; completed episodes show a full bar.
    val frac = when {
        completed -> 1f
        // A missing entity or a duration of zero or less gives null, which avoids dividing by
        // zero; for example, 30000 ms of 120000 ms gives 0.25.
        progress == null || progress.durationMs <= 0L -> null
        else -> progress.positionMs.toFloat() / progress.durationMs
    }
    // The box keeps its 300-unit width even when no bar is drawn, so the text column is the same
    // width on every row.
    Box(modifier = Modifier.width(300.mpx)) {
        // A zero fraction, such as an unstarted episode, draws no bar.
        if (frac != null && frac > 0f) {
            StageProgress(
                fraction = frac,
                modifier = Modifier.fillMaxWidth(),
            )
        }
    }
}
