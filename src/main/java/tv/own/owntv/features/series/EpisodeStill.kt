package tv.own.owntv.features.series

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import coil3.compose.AsyncImage
import java.text.SimpleDateFormat
import java.util.Locale
import tv.own.owntv.R
import tv.own.owntv.core.database.entity.EpisodeEntity
import tv.own.owntv.core.database.entity.MetadataCacheEntity
import tv.own.owntv.core.database.entity.SeriesEntity
import tv.own.owntv.core.metadata.MetadataImages
import tv.own.owntv.ui.format.rememberBestDateFormatter
import tv.own.owntv.ui.theme.StageColors

/** The episode's still from its metadata at [size], else the series' backdrop or poster. */
internal fun episodeStillUrl(meta: MetadataCacheEntity?, series: SeriesEntity, size: String): String? =
    MetadataImages.backdrop(meta?.backdropPath, size) ?: series.backdropUrl ?: series.posterUrl

/** A 16:9 still filling its box; a plain panel while there is none. */
@Composable
internal fun EpisodeStill(url: String?, filter: ColorFilter?) {
    AsyncImage(
        model = url,
        contentDescription = null,
        modifier = Modifier.fillMaxSize().background(StageColors.ControlFill),
        contentScale = ContentScale.Crop,
        colorFilter = filter,
    )
}

/** The episode's air date in the locale's medium form; the metadata year when it has none. */
@Composable
internal fun rememberAirDateLabel(ep: EpisodeEntity, meta: MetadataCacheEntity?): String? {
    val format = rememberBestDateFormatter("yMMMd")
    return remember(ep.airDate, meta?.year, format) {
        val raw = ep.airDate?.trim()?.takeIf { it.isNotEmpty() }
        raw?.let { runCatching { SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(it.take(10)) }.getOrNull() }
            ?.let { format(it.time + 12 * 3_600_000L) }
            ?: raw ?: meta?.year?.toString()
    }
}

/** "✓ · date · 45 min · extra": the parts an episode has, joined. */
@Composable
internal fun episodeLine(date: String?, secs: Int?, extra: String?, completed: Boolean): String {
    val minutes = secs?.takeIf { it > 0 }?.let { (it + 30) / 60 }
    val duration = when {
        minutes == null -> null
        minutes >= 60 -> stringResource(R.string.content_duration_hours, minutes / 60, minutes % 60)
        else -> stringResource(R.string.content_duration_minutes, minutes)
    }
    return listOfNotNull("✓".takeIf { completed }, date, duration, extra)
        .joinToString(stringResource(R.string.content_metadata_separator))
}
