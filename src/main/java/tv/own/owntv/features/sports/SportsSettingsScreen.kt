package tv.own.owntv.features.sports

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.runtime.Composable
import androidx.compose.runtime.withFrameNanos
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import org.koin.compose.viewmodel.koinViewModel
import tv.own.owntv.features.settings.StageFullPage
import tv.own.owntv.R

/** Number of rows on the main page, shown as its row count. */
private const val MAIN_ROWS = 20

/** Language codes offered in the sports settings. */
private val LANGUAGES = listOf(
    "DE", "EN", "FR", "ES", "IT", "TR", "AR", "PT", "NL", "PL", "RU", "EL",
    "RO", "SV", "NO", "DA", "FI", "HU", "CS", "UR", "HI", "BN",
)

/** Country codes offered in the sports settings. */
private val COUNTRIES = listOf(
    "DE", "AT", "CH", "UK", "US", "FR", "BE", "ES", "IT", "TR",
    "AR", "PT", "BR", "NL", "PL", "IN", "PK", "SA", "AE", "QA",
    "CA", "AU", "IE", "SE", "NO", "DK",
)

/**
 * Sports section in Settings: a main page plus sub-pages, each shown on a
 * full-page stage. Sub-pages navigate back to the main page.
 */
@Composable
fun SportsSettingsScreen(
    onBack: () -> Unit,
    /** Applied to the full-page stage of every page. */
    modifier: Modifier = Modifier,
    vm: SportsSettingsViewModel = koinViewModel(),
) {
    val config by vm.config.collectAsStateWithLifecycle()
    val shownInMenu by vm.shownInMenu.collectAsStateWithLifecycle()
    // Saved across recreation, so the screen reopens on the same sub-page.
    var page by rememberSaveable { mutableStateOf(SportsSettingsPage.MAIN) }
    val title = stringResource(R.string.sports_title)
    val settings = stringResource(R.string.common_nav_settings)
    // Only the main page leaves via onBack; every sub-page returns here instead.
    val backToMain = { page = SportsSettingsPage.MAIN }

    // Keyed on page, so each page gets a fresh requester; the retry loop then targets the rows of
    // the page just composed rather than a node left from the previous page.
    val rowsFocus = remember(page) { FocusRequester() }
    // Focus the rows of the new page; retry for a few frames until it is laid out.
    LaunchedEffect(page) {
        // After ten frames without success, focus is left where it was and nothing is reported.
        repeat(10) {
            withFrameNanos { }
            // requestFocus throws while the requester is not yet attached to a node, so
            // runCatching counts that as a failed attempt; the loop stops at the first success.
            if (runCatching { rowsFocus.requestFocus() }.getOrDefault(false)) return@LaunchedEffect
        }
    }

    when (page) {
        SportsSettingsPage.MAIN -> StageFullPage(
            breadcrumb = emptyList(), title = title,
            subtitle = pluralStringResource(
                R.plurals.settings_setting_count, MAIN_ROWS, MAIN_ROWS,
            ),
            onBack = onBack, modifier = modifier, listState = rowsFocus,
        ) {
            SportsSettingsColumn(
                config = config,
                shownInMenu = shownInMenu,
                vm = vm,
                onOpenPage = { page = it },
            )
        }
        // Leagues fills the hero slot and takes rowsFocus itself, so focus lands inside
        // LeagueList.
        SportsSettingsPage.LEAGUES -> StageFullPage(
            breadcrumb = listOf(settings, title), title = stringResource(page.titleRes),
            subtitle = "", onBack = backToMain, modifier = modifier,
            listState = rowsFocus,
            hero = { pos ->
                LeagueList(modifier = pos, rowsFocus = rowsFocus, config = config, vm = vm)
            },
        )
        else -> StageFullPage(
            breadcrumb = listOf(settings, title), title = stringResource(page.titleRes),
            subtitle = "", onBack = backToMain, modifier = modifier,
            listState = rowsFocus,
        ) {
            // Every page other than MAIN, LEAGUES and COUNTRIES_ADVANCED shows CountryList.
            when (page) {
                SportsSettingsPage.COUNTRIES_ADVANCED -> CountriesAdvancedColumn(
                    config = config,
                    vm = vm,
                    columnModifier = Modifier.fillMaxWidth(),
                )
                else -> CountryList(config = config, vm = vm)
            }
        }
    }
}
