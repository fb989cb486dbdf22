package tv.own.owntv.features.settings

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import org.koin.compose.viewmodel.koinViewModel
import tv.own.owntv.R
import tv.own.owntv.features.customize.CustomizeScreen
import tv.own.owntv.features.shell.components.SettingsStart
import tv.own.owntv.ui.components.OwnTVIcon

/** One page the settings hub opens: its row, and the page itself. */
private class SettingsPage(
    val icon: OwnTVIcon,
    val titleRes: Int,
    /** Shown over the hub rather than in its place. */
    val dialog: Boolean = false,
    val content: @Composable (onBack: () -> Unit, modifier: Modifier) -> Unit,
)

private val settingsPages = listOf(
    SettingsPage(OwnTVIcon.PLAYLIST, R.string.settings_playlists) { back, m -> ManageSourcesScreen(back, m) },
    SettingsPage(OwnTVIcon.LAYERS, R.string.settings_customize_title) { back, m -> CustomizeScreen(back, m) },
    SettingsPage(OwnTVIcon.HOME, R.string.settings_home_screen) { back, m -> HomeSettingsScreen(back, m) },
    SettingsPage(OwnTVIcon.LIST, R.string.settings_browsing_lists) { back, m -> BrowsingListsSettingsScreen(back, m) },
    SettingsPage(OwnTVIcon.MENU, R.string.settings_content_menus_title) { back, m -> ContentMenuSettingsScreen(back, m) },
    SettingsPage(OwnTVIcon.PANEL_WIDTH, R.string.settings_guide_width) { back, m -> GuideWidthSettingsScreen(back, m) },
    SettingsPage(OwnTVIcon.WEATHER, R.string.settings_title_date_time_weather) { back, m -> WeatherSettingsScreen(back, m) },
    SettingsPage(OwnTVIcon.PIP, R.string.settings_mini_player, dialog = true) { back, _ -> MiniPlayerSettingsDialog(back) },
    SettingsPage(OwnTVIcon.DNS, R.string.settings_dns) { back, m -> DnsSettingsScreen(back, m) },
    SettingsPage(OwnTVIcon.LANGUAGE, R.string.settings_language) { back, m -> LanguageSettingsScreen(back, m) },
    SettingsPage(OwnTVIcon.INFO, R.string.settings_metadata) { back, m -> MetadataSettingsScreen(back, m) },
    SettingsPage(OwnTVIcon.PERSON, R.string.settings_open_subtitles) { back, m -> OpenSubtitlesAccountScreen(back, m) },
    SettingsPage(OwnTVIcon.EPG, R.string.settings_card_epg) { back, _ -> EpgSourcesScreen(koinViewModel(), back) },
)

/**
 * The settings hub: a row per settings page; OK opens it, and back from it returns here. A [start]
 * group opens that page straight away.
 */
@Composable
fun SettingsScreen(onBack: () -> Unit, modifier: Modifier = Modifier, start: SettingsStart = SettingsStart()) {
    var open by rememberSaveable(start) { mutableStateOf(start.group?.takeIf { it in settingsPages.indices }) }
    open?.let { page ->
        val back = { open = null }
        settingsPages[page].content(back, modifier)
        if (!settingsPages[page].dialog) return
    }
    StageFullPage(
        breadcrumb = emptyList(),
        title = stringResource(R.string.common_nav_settings),
        subtitle = null,
        onBack = onBack,
        modifier = modifier,
    ) {
        settingsPages.forEachIndexed { i, page ->
            StageSettingRow(
                icon = page.icon,
                title = stringResource(page.titleRes),
                value = SettingValue.Opens(null),
                onClick = { open = i },
            )
        }
    }
}
