package tv.own.owntv.features.shell.components

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import java.util.Locale
import tv.own.owntv.R
import tv.own.owntv.core.settings.SettingsRepository
import tv.own.owntv.core.trending.AdvertisedQuality
import tv.own.owntv.ui.format.localizedInteger

/** The header count of a movie or [series] section: "12 titles" / "12 series". */
@Composable
fun vodCount(series: Boolean, count: Int): String =
    pluralStringResource(if (series) R.plurals.content_vod_series_count else R.plurals.content_vod_title_count, count, count)

/** A rating as shown on posters: one decimal behind the star, 7.46 gives "★ 7.5". */
@Composable
fun vodRating(rating: Double): String =
    stringResource(R.string.content_rating, String.format(Locale.getDefault(), "%.1f", rating))

/** The compact line under a title: year · rating · duration, leaving out what is missing or zero. */
@Composable
fun vodLine(year: Int?, rating: Double?, durationSecs: Int?): String = buildList {
    year?.let { add(it.localizedInteger(false)) }
    rating?.takeIf { it > 0.0 }?.let { add(vodRating(it)) }
    durationSecs?.takeIf { it > 0 }?.let {
        val hours = it / 3600
        val minutes = (it % 3600) / 60
        add(
            if (hours > 0) stringResource(R.string.content_duration_hours, hours, minutes)
            else stringResource(R.string.content_duration_minutes, minutes),
        )
    }
}.joinToString(stringResource(R.string.content_metadata_separator))

/** The name of a sort order on the sort tool. */
@Composable
fun vodSortLabel(mode: SettingsRepository.SortMode): String = stringResource(
    when (mode) {
        SettingsRepository.SortMode.PLAYLIST -> R.string.content_sort_playlist
        SettingsRepository.SortMode.ALPHA -> R.string.content_sort_alpha
    },
)

/**
 * The badges of a title's advertised quality and capabilities: the quality label of [qualityRank]
 * (none when unknown), then each capability of the " • "-joined [advertisedCapabilities].
 */
fun cinematicQualityBadges(qualityRank: Int, advertisedCapabilities: String?): List<String> =
    listOfNotNull(AdvertisedQuality.fromRank(qualityRank).label) +
        advertisedCapabilities.orEmpty().split(" • ").map { it.trim() }.filter { it.isNotEmpty() }
