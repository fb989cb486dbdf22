/*
 * Turns home-row and live-row-mode enum values into localized strings, formats minute counts as
 * duration and time-left text, and draws a rail header with a title and an optional dimmer label.
 * Each helper is composable because stringResource reads resources during composition, and
 * timeLeftText builds on durationText.
 */
package tv.own.owntv.features.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.tv.material3.Text
import tv.own.owntv.R
import tv.own.owntv.core.model.HomeLiveRowMode
import tv.own.owntv.core.model.HomeRow
import tv.own.owntv.ui.theme.StageColors
import tv.own.owntv.ui.theme.mpx
import tv.own.owntv.ui.theme.stageText

@Composable
internal fun HomeRow.displayTitle(): String = when (this) {
    HomeRow.TRENDING -> stringResource(R.string.home_row_now_trending)
    HomeRow.HERO -> stringResource(R.string.home_row_keep_watching)
    HomeRow.LIVE_SPORTS -> stringResource(R.string.sports_home_row)
    HomeRow.RECENT_CHANNELS -> stringResource(R.string.home_row_recent_channels)
    HomeRow.FAVORITE_CHANNELS -> stringResource(R.string.home_row_favorite_channels)
    HomeRow.FAVORITE_MOVIES -> stringResource(R.string.home_row_favorite_movies)
    HomeRow.FAVORITE_SERIES -> stringResource(R.string.home_row_favorite_series)
    HomeRow.CONTINUE_MOVIES -> stringResource(R.string.home_row_continue_movies)
    HomeRow.CONTINUE_SERIES -> stringResource(R.string.home_row_continue_series)
}

@Composable
internal fun HomeRow.settingsDescription(): String = stringResource(
    when (this) {
        HomeRow.TRENDING -> R.string.home_row_trending_description
        HomeRow.HERO -> R.string.home_row_hero_description
        HomeRow.LIVE_SPORTS -> R.string.sports_home_row_description
        HomeRow.RECENT_CHANNELS -> R.string.home_row_recent_description
        HomeRow.FAVORITE_CHANNELS -> R.string.home_row_favorite_description
        HomeRow.FAVORITE_MOVIES -> R.string.home_row_favorite_movies_description
        HomeRow.FAVORITE_SERIES -> R.string.home_row_favorite_series_description
        HomeRow.CONTINUE_MOVIES -> R.string.home_row_continue_movies_description
        HomeRow.CONTINUE_SERIES -> R.string.home_row_continue_series_description
    },
)

@Composable
internal fun durationText(minutes: Long): String = if (minutes >= 60) {
    stringResource(
        R.string.home_duration_hours_minutes,
        (minutes / 60).toInt(),
        (minutes % 60).toInt(),
    )
} else stringResource(R.string.player_duration_minutes, minutes.toInt())

@Composable
internal fun timeLeftText(minutes: Long): String =
    stringResource(R.string.home_time_left, durationText(minutes))

@Composable
internal fun HomeRowHeader(title: String, small: String?, start: Dp, big: Boolean = false) {
    Row(
        Modifier
            .padding(start = start)
            .height((if (big) 48 else 46).mpx),
        horizontalArrangement = Arrangement.spacedBy(14.mpx),
        verticalAlignment = Alignment.Top,
    ) {
        Text(
            text = title,
            modifier = Modifier.alignByBaseline(),
            color = StageColors.Text,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
            style = stageText(if (big) 27 else 26, 800),
        )
        // A null label drops the second text entirely, but an empty string still takes a slot and
        // its 14 mpx gap.
        if (small != null) {
            Text(
                text = small,
                modifier = Modifier.alignByBaseline(),
                color = StageColors.Dim,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = stageText(17, 700),
            )
        }
    }
}

@Composable
internal fun HomeLiveRowMode.displayLabel(): String = when (this) {
    HomeLiveRowMode.CARDS -> stringResource(R.string.home_row_cards)
    HomeLiveRowMode.ON_NOW -> stringResource(R.string.home_row_on_now)
}
