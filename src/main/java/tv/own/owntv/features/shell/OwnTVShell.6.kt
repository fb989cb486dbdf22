package tv.own.owntv.features.shell

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.tv.material3.Text
import java.text.NumberFormat
import tv.own.owntv.R
import tv.own.owntv.core.nav.MainSection
import tv.own.owntv.ui.stage.stageGlass
import tv.own.owntv.ui.theme.StageColors
import tv.own.owntv.ui.theme.stageText

@Composable
private fun OfflineBanner() {
    // Full-width glass strip telling the user that the app is offline.
    Row(
        modifier =
            Modifier.fillMaxWidth()
                .stageGlass(0.dp, hairline = true)
                .padding(horizontal = 24.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = stringResource(R.string.content_offline_banner),
            color = StageColors.Text,
            style = stageText(25, 600),
        )
    }
}

/**
 * One quiet detail line under a section's rail label, taken from [RailDetails]. Null means the
 * section has no second line.
 */
@Composable
private fun railDetail(section: MainSection, d: RailDetails): String? = when (section) {
    MainSection.LIVE_TV -> d.lastChannel?.let { stringResource(R.string.shell_rail_detail_last, it) }
    MainSection.MOVIES -> d.resumeMovie?.let { stringResource(R.string.shell_rail_detail_resume, it) }
    // The resume flag only swaps the outer wording. Both variants wrap the same label built from
    // the series name plus season and episode.
    MainSection.SERIES -> d.episode?.let {
        stringResource(
            if (it.resume) R.string.shell_rail_detail_resume else R.string.shell_rail_detail_next,
            stringResource(
                R.string.shell_rail_detail_episode,
                it.series,
                stringResource(R.string.content_season_episode, it.season, it.episode),
            ),
        )
    }
    // Zero active downloads hides the line even when a progress value is present.
    MainSection.DOWNLOADS -> if (d.downloading == 0) null else {
        // Count of active downloads plus their progress, formatted as a percentage in the
        // current locale; no line while the progress is unknown.
        val total = d.downloadProgress ?: return null
        // Percent formatting scales by 100, so a progress of 0.42 prints as 42%. The first locale
        // of the current configuration decides the digits and sign placement.
        val percent = NumberFormat.getPercentInstance(LocalConfiguration.current.locales[0])
        // The count both selects the plural form and fills the first format argument, followed by
        // the percentage.
        pluralStringResource(
            R.plurals.shell_rail_detail_downloads,
            d.downloading,
            d.downloading,
            percent.format(total),
        )
    }
    // This line ignores RailDetails, so it is always shown.
    MainSection.MORE -> stringResource(R.string.shell_rail_detail_more)
    else -> null
}
