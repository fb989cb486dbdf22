package tv.own.owntv.features.sports

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.res.stringResource
import org.koin.compose.viewmodel.koinViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import tv.own.owntv.R
import tv.own.owntv.features.settings.SettingValue
import tv.own.owntv.features.settings.StageFullPage
import tv.own.owntv.features.settings.StagePickerPage
import tv.own.owntv.features.settings.StageSettingRow
import tv.own.owntv.features.settings.StageSettingsNote
import tv.own.owntv.features.settings.settingHelp
import tv.own.owntv.ui.components.OwnTVIcon

/**
 * List order is the row order on the languages page.
 */
private val LANGUAGES = listOf(
    "DE", "EN", "FR", "ES", "IT", "TR", "AR", "PT", "NL", "PL", "RU", "EL", "RO", "SV", "NO", "DA", "FI", "HU",
    "CS", "UR", "HI", "BN",
)

/**
 * List order is the row order on the countries page.
 */
private val COUNTRIES = listOf(
    "DE", "AT", "CH", "UK", "US", "FR", "BE", "ES", "IT", "TR", "AR", "PT", "BR", "NL", "PL", "IN", "PK", "SA",
    "AE", "QA", "CA", "AU", "IE", "SE", "NO", "DK",
)

@Composable
fun SportsSettingsScreen(modifier: Modifier = Modifier) {
    val vm = koinViewModel<SportsSettingsViewModel>()
    val c by vm.config.collectAsStateWithLifecycle()
    val shown by vm.shown.collectAsStateWithLifecycle()
    // Plain remember, not rememberSaveable: the open page resets to MAIN whenever this screen
    // leaves composition or the activity is recreated.
    var page by remember { mutableStateOf(SportsSettingsPage.MAIN) }
    // Kept across page switches and handed only to the league picker, so it stays the same
    // requester each time that page opens.
    val rowsFocus = remember { FocusRequester() }
    val title = stringResource(page.titleRes)
    when (page) {
        SportsSettingsPage.MAIN -> StageFullPage(title, modifier) {
            MainRows(vm, c, shown, open = { page = it })
        }
        SportsSettingsPage.LEAGUES -> StagePickerPage(title, modifier) { pos ->
            LeaguePicker(vm, c, rowsFocus, pos)
        }
        else -> StageFullPage(title, modifier) {
            when (page) {
                SportsSettingsPage.TEAMS -> TeamRows(vm, c)
                SportsSettingsPage.ALERTS -> AlertRows(vm, c)
                SportsSettingsPage.LANGUAGES -> CodeRows(
                    LANGUAGES,
                    c.preferredLanguages(vm.appLanguage),
                    { languageName(it) },
                ) { code ->
                    vm.update { s ->
                        val now = s.preferredLanguages(vm.appLanguage)
                        // The toggle works on the effective list from vm.appLanguage, not the
                        // stored one, so the saved list starts from exactly what the rows show as
                        // selected.
                        s.copy(languages = if (code in now) now - code else now + code)
                    }
                }
                // Country codes are shown as they are.
                SportsSettingsPage.COUNTRIES -> CodeRows(COUNTRIES, c.countries, { it }) { code ->
                    vm.update { s ->
                        s.copy(countries = if (code in s.countries) s.countries - code else s.countries + code)
                    }
                }
                SportsSettingsPage.PLAYLISTS -> PlaylistRows(vm, c)
                SportsSettingsPage.REMEMBERED -> RememberedRows(vm, c)
                SportsSettingsPage.ABOUT -> StageSettingsNote(
                    stringResource(R.string.sports_about_summary),
                    stringResource(R.string.sports_live_refresh_description),
                )
                // MAIN and LEAGUES are drawn by the outer when; this empty branch only keeps the
                // inner when exhaustive without an else.
                SportsSettingsPage.MAIN, SportsSettingsPage.LEAGUES -> {}
            }
        }
    }
}

/**
 * No else branch, so adding a page to the enum fails to compile until it gets a title here.
 */
private val SportsSettingsPage.titleRes: Int
    get() = when (this) {
        SportsSettingsPage.TEAMS -> R.string.sports_my_teams
        SportsSettingsPage.ALERTS -> R.string.sports_channel_goal_alerts
        SportsSettingsPage.LANGUAGES -> R.string.sports_languages
        SportsSettingsPage.COUNTRIES -> R.string.sports_countries
        SportsSettingsPage.PLAYLISTS -> R.string.settings_sort_playlist
        SportsSettingsPage.REMEMBERED -> R.string.sports_remembered_channels
        SportsSettingsPage.ABOUT -> R.string.sports_about
        SportsSettingsPage.MAIN -> R.string.sports_title
        SportsSettingsPage.LEAGUES -> R.string.sports_leagues
    }

@Composable
private fun Row(
    icon: OwnTVIcon,
    title: String,
    desc: String,
    value: SettingValue,
    onStep: ((Int) -> Unit)? = null,
    onClick: () -> Unit,
) {
    // Only segmented values offer choices to the help text.
    val choices = (value as? SettingValue.Segmented)?.options ?: emptyList()
    StageSettingRow(
        icon, title, desc, value, onClick,
        help = settingHelp(null, title, desc, value, choices, compact = false),
        onAdjust = onStep,
    )
}
