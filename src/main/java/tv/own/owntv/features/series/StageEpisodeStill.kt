package tv.own.owntv.features.series

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.ColorFilter
import tv.own.owntv.core.database.entity.MetadataCacheEntity
import tv.own.owntv.core.database.entity.SeriesEntity

// Stage content that draws the episode still at w780 with the stage's color filter.
internal class StageEpisodeStill(
    private val meta: MetadataCacheEntity?,
    private val series: SeriesEntity,
) {
    @Composable
    fun invoke(stageEpisode: BoxScope, filter: ColorFilter?) {
        // The URL is rebuilt on every call from the meta and series fixed at construction; the
        // filter passes through unchanged, including null.
        EpisodeStill(episodeStillUrl(meta, series, "w780"), filter)
    }
}
