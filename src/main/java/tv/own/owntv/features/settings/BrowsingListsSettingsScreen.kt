/*
 * Shows a settings page of six switches, in two groups of three (live TV, movies, series), under
 * the headings for last category and last item. Each switch reads a flow on SettingsViewModel
 * through collectAsStateWithLifecycle, and clicking it calls the matching setter with the opposite
 * of the value last collected. BrowsingSwitch turns each switch into a StageSettingRow with help
 * text. On first composition, focus moves to the first row.
 */
package tv.own.owntv.features.settings

import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import org.koin.androidx.compose.koinViewModel
import tv.own.owntv.R
import tv.own.owntv.ui.components.OwnTVIcon

@Composable
fun BrowsingListsSettingsScreen(onBack: () -> Unit, modifier: Modifier = Modifier) {
    // koinViewModel resolves the ViewModel through Koin, scoped to the current
    // ViewModelStoreOwner, so every switch here talks to the same instance.
    val vm: SettingsViewModel = koinViewModel()
    val rememberCategoryLive by vm.rememberCategoryLive.collectAsStateWithLifecycle()
    val rememberCategoryMovies by vm.rememberCategoryMovies.collectAsStateWithLifecycle()
    val rememberCategorySeries by vm.rememberCategorySeries.collectAsStateWithLifecycle()
    val rememberLastLive by vm.rememberLastLive.collectAsStateWithLifecycle()
    val rememberLastMovies by vm.rememberLastMovies.collectAsStateWithLifecycle()
    val rememberLastSeries by vm.rememberLastSeries.collectAsStateWithLifecycle()
    val rowFocus = remember { FocusRequester() }

    // LaunchedEffect(Unit) runs once on entering composition; runCatching keeps a requestFocus
    // failure, such as the requester not yet being attached to a node, from crashing the screen.
    LaunchedEffect(Unit) { runCatching { rowFocus.requestFocus() } }

    // The count 6 is written by hand: it picks the plural form and is also the format argument, so
    // it must change if switches are added or removed below.
    StageFullPage(
        listOf(stringResource(R.string.settings_group_layout)),
        stringResource(R.string.settings_browsing_lists),
        pluralStringResource(R.plurals.settings_setting_count, 6, 6),
        onBack,
        modifier,
    ) {
        val live = stringResource(R.string.settings_history_live)
        val movies = stringResource(R.string.settings_history_movies)
        val series = stringResource(R.string.settings_history_series)

        val lastCategory = stringResource(R.string.settings_browsing_last_category)
        val lastCategoryDescription =
            stringResource(R.string.settings_browsing_last_category_description)
        StageSettingsHeading(lastCategory, 3, true)
        // Only this row gets rowFocus, so initial focus always lands on the live TV switch of the
        // last-category group.
        BrowsingSwitch(
            OwnTVIcon.LIVE_TV,
            live,
            lastCategory,
            lastCategoryDescription,
            rememberCategoryLive,
            Modifier.focusRequester(rowFocus),
            { vm.setRememberCategoryLive(!rememberCategoryLive) },
        )
        BrowsingSwitch(
            OwnTVIcon.MOVIES,
            movies,
            lastCategory,
            lastCategoryDescription,
            rememberCategoryMovies,
            onClick = { vm.setRememberCategoryMovies(!rememberCategoryMovies) },
        )
        BrowsingSwitch(
            OwnTVIcon.SERIES,
            series,
            lastCategory,
            lastCategoryDescription,
            rememberCategorySeries,
            onClick = { vm.setRememberCategorySeries(!rememberCategorySeries) },
        )

        val lastItem = stringResource(R.string.settings_browsing_last_item)
        val lastItemDescription =
            stringResource(R.string.settings_browsing_last_item_description)
        StageSettingsHeading(lastItem, 3)
        BrowsingSwitch(
            OwnTVIcon.LIVE_TV,
            live,
            lastItem,
            lastItemDescription,
            rememberLastLive,
            onClick = { vm.setRememberLastLive(!rememberLastLive) },
        )
        BrowsingSwitch(
            OwnTVIcon.MOVIES,
            movies,
            lastItem,
            lastItemDescription,
            rememberLastMovies,
            onClick = { vm.setRememberLastMovies(!rememberLastMovies) },
        )
        BrowsingSwitch(
            OwnTVIcon.SERIES,
            series,
            lastItem,
            lastItemDescription,
            rememberLastSeries,
            onClick = { vm.setRememberLastSeries(!rememberLastSeries) },
        )
    }
}

/**
 * Wraps one switch in a StageSettingRow whose help text uses part, the group heading, and title
 * together as a breadcrumb eyebrow, for example the last-category heading followed by the movies
 * label.
 */
@Composable
private fun BrowsingSwitch(
    icon: OwnTVIcon,
    title: String,
    part: String,
    description: String,
    checked: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    // One SettingValue instance goes to both the row and its help text, so both show the same
    // checked state.
    val value = SettingValue.Switch(checked)
    StageSettingRow(
        icon,
        title,
        null,
        value = value,
        onClick = onClick,
        modifier = modifier,
        help =
            settingHelp(
                null,
                stringResource(R.string.settings_breadcrumb_eyebrow, part, title),
                description,
                value,
                compact = false,
            ),
    )
}
