/*
 * Builds the sports settings UI, where a saveable page value routes between a main page of rows
 * and several sub-pages, each drawn inside StageFullPage. Every row reads the SportsConfig
 * collected from the view model. Most edits go through vm.update with a copied config, and the
 * rest go through dedicated view-model calls. On each page change a retry loop moves focus into
 * the new page's rows. The league picker shows sports and leagues in two panes, and a shared move
 * popup reorders either list; a pending flag plus a version counter rebuild the shown league order
 * only after a confirmed reorder reaches the config.
 */
package tv.own.owntv.features.sports

import androidx.compose.foundation.layout.fillMaxSize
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
import tv.own.owntv.features.settings.SettingValue
import tv.own.owntv.features.settings.StagePickerPage
import tv.own.owntv.features.settings.StageSettingRow
import tv.own.owntv.features.settings.StageSettingsNote
import tv.own.owntv.features.settings.settingHelp
import tv.own.owntv.ui.components.OwnTVIcon
import tv.own.owntv.core.sports.AutoRebuild
import tv.own.owntv.core.sports.MinQuality
import tv.own.owntv.core.sports.SportsCatalog
import tv.own.owntv.features.settings.dotSeparator
import tv.own.owntv.core.sports.SportsConfig
import tv.own.owntv.core.sports.SportsRefreshPolicy
import tv.own.owntv.features.settings.StageSettingsHeading
import androidx.compose.runtime.State
import kotlin.enums.EnumEntries
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import tv.own.owntv.ui.theme.mpx
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusState
import kotlinx.coroutines.delay
import tv.own.owntv.core.sports.model.League
import tv.own.owntv.core.sports.model.Sport
import tv.own.owntv.ui.stage.StageButton
import tv.own.owntv.ui.stage.StagePopup
import tv.own.owntv.ui.theme.stageAccent
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.ui.graphics.Color
import tv.own.owntv.ui.stage.StagePopupIcon
import tv.own.owntv.ui.stage.StagePopupOption
import tv.own.owntv.ui.theme.StageColors
import androidx.compose.runtime.produceState
import tv.own.owntv.core.sports.FollowedTeam
import tv.own.owntv.features.settings.StageFieldRow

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
    // Every row below reads this SportsConfig, so any config the view model publishes recomposes
    // the page with fresh values.
    val config by vm.config.collectAsStateWithLifecycle()
    val shownInMenu by vm.shownInMenu.collectAsStateWithLifecycle()
    // rememberSaveable keeps the open sub-page across configuration changes; the screen always
    // starts on MAIN.
    var page by rememberSaveable { mutableStateOf(SportsSettingsPage.MAIN) }
    val title = stringResource(R.string.sports_title)
    val settings = stringResource(R.string.common_nav_settings)
    // Sub-pages get this as their onBack so Back returns to the main page; only MAIN hands Back to
    // the caller's onBack.
    val backToMain = { page = SportsSettingsPage.MAIN }

    // Keyed on page, so each page gets a fresh requester instead of one still tied to the previous
    // page's layout.
    val rowsFocus = remember(page) { FocusRequester() }
    // Focus the rows of the new page; retry for a few frames until it is laid out.
    LaunchedEffect(page) {
        // Waits one frame before each attempt, up to 10 attempts. runCatching absorbs the
        // exception requestFocus throws while the requester is not yet attached, and
        // getOrDefault(false) counts that case as a miss.
        repeat(10) {
            withFrameNanos { }
            // Stops at the first successful request; after 10 misses it gives up without any
            // further action.
            if (runCatching { rowsFocus.requestFocus() }.getOrDefault(false)) return@LaunchedEffect
        }
    }

    // MAIN and LEAGUES need their own stage setup, and every other page shares the generic one in
    // the else branch.
    when (page) {
        SportsSettingsPage.MAIN -> StageFullPage(
            breadcrumb = emptyList(), title = title,
            subtitle = pluralStringResource(
                R.plurals.settings_setting_count, MAIN_ROWS, MAIN_ROWS,
            ),
            onBack = onBack, modifier = modifier, rowsFocus = rowsFocus,
        ) {
            // open only sets page, which also restarts the focus effect above for the newly opened
            // page.
            MainRows(vm, config, shownInMenu, open = { page = it })
        }
        // Leagues fills the rows column and takes rowsFocus itself, so focus lands inside
        // LeaguePicker.
        SportsSettingsPage.LEAGUES -> StageFullPage(
            breadcrumb = listOf(settings, title), title = stringResource(page.titleRes),
            subtitle = "", onBack = backToMain, modifier = modifier,
            scrollable = false,
        ) {
            // LeaguePicker attaches rowsFocus to its sport column, so the focus retry loop lands
            // on the sport list.
            LeaguePicker(vm, config, rowsFocus, Modifier.fillMaxSize())
        }
        else -> StageFullPage(
            breadcrumb = listOf(settings, title), title = stringResource(page.titleRes),
            subtitle = "", onBack = backToMain, modifier = modifier,
            rowsFocus = rowsFocus,
        ) {
            val c = config
            when (page) {
                SportsSettingsPage.TEAMS -> TeamRows(vm, c)
                SportsSettingsPage.ALERTS -> AlertRows(vm, c)
                // The switches reflect c.preferredLanguages(vm.appLanguage), the effective list,
                // rather than the raw stored languages.
                SportsSettingsPage.LANGUAGES -> CodeRows(
                    LANGUAGES,
                    c.preferredLanguages(vm.appLanguage),
                    { languageName(it) },
                ) { code ->
                    vm.update { s ->
                        val now = s.preferredLanguages(vm.appLanguage)
                        // Toggles against the effective list read from the latest config, so
                        // whatever preferredLanguages returned is written back into languages with
                        // the code added or removed.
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
                // Both are handled by the outer when; they are listed here only to keep this inner
                // when exhaustive.
                SportsSettingsPage.MAIN, SportsSettingsPage.LEAGUES -> {}
            }
        }
    }
}

/**
 * Maps each page to its header string; the sub-page stages use it for their title.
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

/**
 * Thin wrapper over StageSettingRow that derives the help text from the row's own title,
 * description and value.
 */
@Composable
private fun Row(
    icon: OwnTVIcon,
    title: String,
    desc: String?,
    value: SettingValue?,
    onStep: ((Int) -> Unit)? = null,
    onClick: () -> Unit,
) {
    // Only segmented values offer choices to the help text.
    val choices = (value as? SettingValue.Segmented)?.options ?: emptyList()
    // onStep is passed as onAdjust; rows that give no onStep pass null there.
    StageSettingRow(
        icon, title, desc, value, onClick,
        help = settingHelp(null, title, desc, value, choices, compact = false),
        onAdjust = onStep,
    )
}

// Lays out the main rows of the sports settings screen: each row's icon, title, summary and action.
@Composable
private fun MainRows(
    vm: SportsSettingsViewModel,
    c: SportsConfig,
    shown: Boolean,
    open: (SportsSettingsPage) -> Unit,
) {
    // This separator joins the parts of multi-part summaries, such as the leagues row and the
    // last-updated text.
    val sep = androidx.compose.ui.res.stringResource(R.string.content_epg_bits_separator)

    val leagues = c.leagues
    // Keeps catalog order and drops sports with no enabled league. For example, if every enabled
    // league belongs to one sport, only that sport's label appears.
    val sports = SportsCatalog.sports.filter { sport ->
        leagues.any { SportsCatalog.league(it)?.sport == sport }
    }
    // The heading counts 5, 6, 3, 2 and 4 match the rows under each heading, and together they sum
    // to MAIN_ROWS = 20.
    StageSettingsHeading(stringResource(R.string.sports_settings_what), 5, true)
    Row(
        OwnTVIcon.TILES, stringResource(R.string.sports_show_in_menu),
        stringResource(R.string.sports_show_in_menu_description),
        SettingValue.Switch(shown),
        onClick = { vm.toggleShownInMenu(shown) },
    )
    // The summary is up to four sport labels followed by the pluralised league count, joined with
    // sep. With two sports and 7 leagues it shows both labels and then the count for 7.
    Row(
        OwnTVIcon.LAYERS, stringResource(R.string.sports_leagues),
        (sports.take(4).map { sportLabel(it) } +
            androidx.compose.ui.res.pluralStringResource(R.plurals.sports_league_count, leagues.size, leagues.size))
            .joinToString(sep),
        SettingValue.Opens(stringResource(R.string.common_edit)),
        onClick = { open(SportsSettingsPage.LEAGUES) },
    )
    val buttons = listOf(
        stringResource(R.string.sports_sport_buttons_mine),
        stringResource(R.string.sports_sport_buttons_all),
    )
    // Index 1 means all sports and index 0 means mine. Because there are only two options, onStep
    // ignores the step direction and just flips allSports, the same as a click.
    Row(
        OwnTVIcon.TILES, stringResource(R.string.sports_sport_buttons),
        stringResource(R.string.sports_sport_buttons_description),
        SettingValue.Segmented(buttons, if (c.allSports) 1 else 0),
        onStep = { vm.update { s -> s.copy(allSports = !s.allSports) } },
        onClick = { vm.update { it.copy(allSports = !it.allSports) } },
    )
    // Team names are comma-joined; ifBlank turns an empty list into a null description so the row
    // shows none.
    Row(
        OwnTVIcon.STAR, stringResource(R.string.sports_my_teams),
        c.teams.joinToString(", ") { it.name }.ifBlank { null },
        SettingValue.Opens(c.teams.size.toString()),
        onClick = { open(SportsSettingsPage.TEAMS) },
    )
    Row(
        OwnTVIcon.EYE_OFF, stringResource(R.string.sports_spoiler_free),
        stringResource(R.string.sports_spoiler_free_description),
        SettingValue.Switch(c.spoilerFree),
        onClick = { vm.update { it.copy(spoilerFree = !it.spoilerFree) } },
    )

    StageSettingsHeading(stringResource(R.string.sports_settings_watching), 6)
    // Built from the same effective list as the LANGUAGES page; an empty list falls back to the
    // "any" text.
    val langs = c.preferredLanguages(vm.appLanguage).map { languageName(it) }
    Row(
        OwnTVIcon.LANGUAGE, stringResource(R.string.sports_languages),
        stringResource(R.string.sports_languages_description),
        SettingValue.Opens(langs.joinToString(", ").ifBlank { stringResource(R.string.sports_any) }),
        onClick = { open(SportsSettingsPage.LANGUAGES) },
    )
    Row(
        OwnTVIcon.NETWORK, stringResource(R.string.sports_countries),
        stringResource(R.string.sports_countries_description),
        SettingValue.Opens(c.countries.joinToString(", ").ifBlank { stringResource(R.string.sports_any) }),
        onClick = { open(SportsSettingsPage.COUNTRIES) },
    )
    // quals is built in enum order, so indexing it by minQuality.ordinal yields the current
    // quality's label.
    val quals = MinQuality.entries.map { qualityLabel(it) }
    // floorMod wraps both ways. With N entries, a step of -1 from ordinal 0 gives floorMod(-1, N)
    // = N - 1, the last quality.
    Row(
        OwnTVIcon.VIDEO, stringResource(R.string.settings_vp_cat_picture),
        stringResource(R.string.sports_picture_description),
        SettingValue.Choice(quals[c.minQuality.ordinal]),
        onStep = { vm.update { s ->
            s.copy(minQuality = MinQuality.entries[
                Math.floorMod(s.minQuality.ordinal + it, MinQuality.entries.size)]) } },
        onClick = { vm.update { s ->
            s.copy(minQuality = MinQuality.entries[
                Math.floorMod(s.minQuality.ordinal + 1, MinQuality.entries.size)]) } },
    )
    // Each entry is an (id, name) pair; the id is matched against c.sourceIds.
    val playlists = vm.playlists.collectAsStateWithLifecycle()
    // Only stored ids that match an existing playlist count, so ids with no matching playlist
    // still show the all-playlists text.
    val chosenLists = playlists.value.filter { it.first in c.sourceIds }
    Row(
        OwnTVIcon.PLAYLIST, stringResource(R.string.settings_sort_playlist), null,
        SettingValue.Opens(if (chosenLists.isEmpty()) stringResource(R.string.sports_all_playlists)
            else chosenLists.joinToString(", ") { it.second }),
        onClick = { open(SportsSettingsPage.PLAYLISTS) },
    )
    Row(
        OwnTVIcon.EPG, stringResource(R.string.sports_only_confirmed),
        stringResource(R.string.sports_only_confirmed_description),
        SettingValue.Switch(c.onlyConfirmed),
        onClick = { vm.update { it.copy(onlyConfirmed = !it.onlyConfirmed) } },
    )
    Row(
        OwnTVIcon.LAYERS, stringResource(R.string.sports_strict_filter),
        stringResource(R.string.sports_strict_filter_description),
        SettingValue.Switch(c.strictFilter),
        onClick = { vm.update { it.copy(strictFilter = !it.strictFilter) } },
    )

    StageSettingsHeading(stringResource(R.string.sports_settings_while_watching), 3)
    Row(
        OwnTVIcon.LIVE_TV, stringResource(R.string.sports_score_info_bar),
        stringResource(R.string.sports_score_info_bar_description),
        SettingValue.Switch(c.scoreInInfoBar),
        onClick = { vm.update { it.copy(scoreInInfoBar = !it.scoreInInfoBar) } },
    )
    Row(
        OwnTVIcon.BELL, stringResource(R.string.sports_channel_goal_alerts),
        stringResource(R.string.sports_goal_alerts_description),
        SettingValue.Opens(alertsSummary(c)),
        onClick = { open(SportsSettingsPage.ALERTS) },
    )

    val leads = SportsConfig.REMINDER_LEAD_CHOICES
    // Left/right step through REMINDER_LEAD_CHOICES in either direction, and a click always steps
    // forward by one.
    Row(
        OwnTVIcon.CLOCK, stringResource(R.string.sports_channel_match_reminders),
        stringResource(R.string.sports_match_reminders_description),
        SettingValue.Stepper(androidx.compose.ui.res.pluralStringResource(R.plurals.recording_minutes, c.reminderLeadMinutes, c.reminderLeadMinutes)),
        onStep = { vm.stepReminderLead(leads, it) },
        onClick = { vm.stepReminderLead(leads, 1) },
    )

    StageSettingsHeading(stringResource(R.string.content_channel_overlay_title), 2)
    // Only the first entry of the map is named in the summary, and the rest are reported as a
    // count.
    val first = c.rememberedChannels.entries.firstOrNull()
    Row(
        OwnTVIcon.PLAYLIST, stringResource(R.string.sports_remembered_channels),
        first?.let { (key, saved) ->
            val name = SportsCatalog.league(key)?.name ?: key.substringAfter('/')
            // With one entry the single-item string is used. Otherwise the plural takes the
            // remaining count: 3 entries show the first league and channel plus 2.
            if (c.rememberedChannels.size == 1) stringResource(R.string.sports_remembered_one, name, saved.name)
            else androidx.compose.ui.res.pluralStringResource(R.plurals.sports_remembered_summary, c.rememberedChannels.size - 1, name, saved.name, c.rememberedChannels.size - 1)
        },
        SettingValue.Opens(c.rememberedChannels.size.toString()),
        onClick = { open(SportsSettingsPage.REMEMBERED) },
    )
    Row(
        OwnTVIcon.EPG, stringResource(R.string.sports_show_likely),
        stringResource(R.string.sports_show_likely_description),
        SettingValue.Switch(c.showLikely),
        onClick = { vm.update { it.copy(showLikely = !it.showLikely) } },
    )

    StageSettingsHeading(stringResource(R.string.sports_settings_data), 4)
    val modes = AutoRebuild.entries
    // The value label comes from rebuildLabel, and stepping wraps through every AutoRebuild entry.
    Row(
        OwnTVIcon.HISTORY, stringResource(R.string.sports_auto_rebuild),
        stringResource(R.string.sports_auto_rebuild_description),
        SettingValue.Stepper(rebuildLabel(c.autoRebuild)),
        onStep = { vm.stepAutoRebuild(modes, it) },
        onClick = { vm.stepAutoRebuild(modes, 1) },
    )
    val refresh = SportsRefreshPolicy.LIVE_SECONDS_CHOICES
    // Steps through LIVE_SECONDS_CHOICES; the label uses the stored seconds as both plural
    // quantity and argument.
    Row(
        OwnTVIcon.LIVE_TV, stringResource(R.string.sports_live_refresh),
        stringResource(R.string.sports_live_refresh_description),
        SettingValue.Stepper(androidx.compose.ui.res.pluralStringResource(R.plurals.settings_nav_hide_after_seconds, c.liveRefreshSeconds, c.liveRefreshSeconds)),
        onStep = { vm.stepLiveRefresh(refresh, it) },
        onClick = { vm.stepLiveRefresh(refresh, 1) },
    )
    val rebuilding = vm.rebuilding.collectAsStateWithLifecycle()
    val rebuiltAt = vm.rebuiltAt.collectAsStateWithLifecycle()
    // The first locale of the current configuration is passed to dayOf for naming the day.
    val uiLocale = androidx.compose.ui.platform.LocalConfiguration.current.locales[0]
    // Null until a rebuild time exists. When dayOf returns null, the "today" string is used in
    // place of a day name, followed by sep and the time.
    val lastText = rebuiltAt.value?.let { ms ->
        "${dayOf(ms, uiLocale) ?: stringResource(R.string.content_epg_today)}$sep${timeText(ms)}"
    }
    // The description prefers the rebuilding message, then the last-updated text, and is null when
    // neither applies. A null value gives the row no trailing value.
    Row(
        OwnTVIcon.REFRESH, stringResource(R.string.sports_refresh_data_now),
        if (rebuilding.value) stringResource(R.string.sports_rebuilding)
        else lastText?.let { stringResource(R.string.sports_last_updated, it) },
        null,
        onClick = { rebuilding.rebuildIfIdle(vm) },
    )
    Row(
        OwnTVIcon.INFO, stringResource(R.string.sports_about),
        stringResource(R.string.sports_about_summary), SettingValue.Opens(null),
        onClick = { open(SportsSettingsPage.ABOUT) },
    )

}

/**
 * Writes the negation of the shown value captured at composition, not of a freshly read one.
 */
private fun SportsSettingsViewModel.toggleShownInMenu(shown: Boolean) {
    setShownInMenu(!shown)
}

private fun State<List<Pair<Long, String>>>.playlistsValue(): List<Pair<Long, String>> = value

// Steps cyclically through the lead options; an unknown current value counts as the first one.
private fun SportsSettingsViewModel.stepReminderLead(leads: List<Int>, d: Int) {
    // indexOf returns -1 for a stored value that is not in the list, and coerceAtLeast(0) treats
    // that as the first choice. With three choices, current index 0 and d = -1, (0 - 1).mod(3) =
    // 2, the last choice.
    update {
        // mod rather than %, so a negative sum wraps to the end instead of giving a negative
        // index.
        val i = (leads.indexOf(it.reminderLeadMinutes).coerceAtLeast(0) + d).mod(leads.size)
        it.copy(reminderLeadMinutes = leads[i])
    }
}

private fun SportsSettingsViewModel.stepAutoRebuild(modes: EnumEntries<AutoRebuild>, d: Int) {
    update { it.nextAutoRebuild(modes, d) }
}

private fun SportsConfig.nextAutoRebuild(modes: EnumEntries<AutoRebuild>, d: Int): SportsConfig {
    // Wraps by ordinal: stepping +1 from the last mode returns to modes[0], and stepping -1 from
    // the first lands on the last.
    val i = (autoRebuild.ordinal + d).mod(modes.size)
    return copy(autoRebuild = modes[i])
}

private fun SportsSettingsViewModel.stepLiveRefresh(refresh: List<Int>, d: Int) {
    update {
        // Same rule as the reminder lead: an unknown stored value counts as index 0, and the
        // result wraps in both directions.
        val i = (refresh.indexOf(it.liveRefreshSeconds).coerceAtLeast(0) + d).mod(refresh.size)
        it.copy(liveRefreshSeconds = refresh[i])
    }
}

private val State<Boolean>.isRebuilding: Boolean get() = value

private val State<Long?>.rebuiltAtValue: Long? get() = value

private fun State<Boolean>.rebuildIfIdle(vm: SportsSettingsViewModel) {
    // A click while the rebuilding state reads true does nothing, so a second rebuild is not
    // started from this row.
    if (!isRebuilding) vm.rebuild()
}

@Composable
private fun alertsSummary(c: SportsConfig): String {
    val a = c.alerts
    // Disabled alerts show "off". When alerts are enabled but neither target is selected, the
    // empty joined string falls back to "on".
    return when {
        !a.enabled -> stringResource(R.string.common_off)
        else ->
            listOfNotNull(
                stringResource(R.string.sports_my_teams).takeIf { a.myTeams },
                stringResource(R.string.sports_followed_leagues).takeIf { a.followedLeagues },
            )
                .joinToString(", ")
                .ifBlank { stringResource(R.string.common_on) }
    }
}

@Composable
private fun rebuildLabel(mode: AutoRebuild): String =
    when (mode) {
        AutoRebuild.APP_START -> stringResource(R.string.sports_auto_rebuild_app_start)
        AutoRebuild.MANUAL -> stringResource(R.string.settings_manual)
        else -> {
            // Modes other than APP_START and MANUAL are shown as hours; hoursOf supplies both the
            // plural quantity and the number shown.
            val hours = SportsRefreshPolicy.hoursOf(mode)
            pluralStringResource(
                R.plurals.sports_auto_rebuild_hours,
                hours,
                hours,
            )
        }
    }

@Composable
private fun LeaguePicker(
    vm: SportsSettingsViewModel,
    c: SportsConfig,
    rowsFocus: FocusRequester,
    modifier: Modifier,
) {
    // The order from c.orderSports drives both the sport pane and the keys offered by the sport
    // move popup.
    val sports = c.orderSports(SportsCatalog.sports)
    // Starts on the first ordered sport, so sports must not be empty; afterwards the value follows
    // whichever sport row has focus.
    var selected by rememberSaveable { mutableStateOf(sports.first()) }
    val leaguesFocus = remember { FocusRequester() }
    // Bumped once the league list changes after a confirmed reorder; it
    // re-keys the shown league order below.
    var orderVersion by remember { mutableStateOf(0) }
    // Set when a reorder is confirmed in the move popup; cleared once
    // c.leagues changes.
    var reorderPending by remember { mutableStateOf(false) }
    // Keyed on the list itself: a changed list after a confirmed reorder
    // clears the pending flag and bumps orderVersion.
    LaunchedEffect(c.leagues) {
        // Only a committed league reorder bumps orderVersion. Plain toggles change c.leagues too,
        // but with no pending flag they leave the shown order alone.
        if (reorderPending) {
            reorderPending = false
            orderVersion++
        }
    }
    // Each sport row gets a stable FocusRequester so ← from the leagues list
    // can hand focus back to the selected sport. Keyed by Sport.
    val sportFocus = remember { SportsCatalog.sports.associateWith { FocusRequester() } }
    // null = browsing; non-null = a list being reordered in the move popup.
    val movingState = remember { mutableStateOf<MoveList?>(null) }
    // The delegate is for reading and clearing; the move helpers below write movingState directly
    // to open the popup.
    var moving by movingState
    val loadHint = stringResource(R.string.sports_load_time_warning)
    val holdHint = stringResource(R.string.content_key_hold_ok)
    val move = stringResource(R.string.content_move)
    val backPair = Pair(stringResource(R.string.common_back), stringResource(R.string.common_nav_settings))
    // Resolved once and reused by every row below.
    val sportNames = sports.map { sportLabel(it) }
    // Strings are resolved here because the league name is also built inside long-click handlers,
    // which are not composable and cannot call stringResource.
    val cricketTxt = stringResource(R.string.sports_sport_cricket)

    // Two panes: the sport list on the left, the selected sport's leagues on
    // the right.
    Row(
        modifier,
        horizontalArrangement = Arrangement.spacedBy(18.mpx),
        verticalAlignment = Alignment.Top,
    ) {
        // Pane 1 — sport list.
        Column(
            Modifier
                .width(380.mpx)
                .fillMaxHeight()
                .focusRequester(rowsFocus)
                .focusGroup()
                .verticalScroll(rememberScrollState())
                .padding(bottom = 40.mpx),
            verticalArrangement = Arrangement.spacedBy(6.mpx),
        ) {
            sports.forEachIndexed { si, s ->
                key(s) {
                    // Counts this sport's enabled leagues; zero gives a null value text, so the
                    // row shows no number.
                    val n = SportsCatalog.leaguesOf(s).count { it.key in c.leagues }
                    val sName = sportNames[si]
                    val opens = SettingValue.Opens(if (n > 0) "$n" else null)
                    // The help hints are replaced with three pairs: OK opens the leagues, hold OK
                    // moves, and Back returns.
                    val helpSport = settingHelp(null, sName, loadHint, opens, compact = false).copy(
                        hints = listOf(
                            Pair(stringResource(R.string.common_ok), stringResource(R.string.settings_key_open)),
                            Pair(holdHint, move), backPair,
                        ),
                    )
                    // A click sends focus to the league pane, and gaining focus sets selected, so
                    // the right pane always shows the focused sport's leagues.
                    StageSettingRow(
                        OwnTVIcon.SPORTS, sName, null, opens,
                        { runCatching { leaguesFocus.requestFocus() } },
                        Modifier.focusRequester(sportFocus.getValue(s)).onFocusChanged { if (it.isFocused) selected = s },
                        helpSport,
                        { leaguePickerSportOrder(sName, sports, sportNames, si, vm, movingState) },
                    )
                }
            }
        }

        // Pane 2 — leagues of the selected sport.
        Column(
            Modifier
                .weight(1f)
                .fillMaxHeight()
                .focusRequester(leaguesFocus)
                // D-pad LEFT from a league row → focus the currently selected
                // sport card on the left. Both the down and up events of LEFT
                // are consumed; focus moves on the down event.
                .onPreviewKeyEvent { ev ->
                    val left = ev.key == Key.DirectionLeft
                    // Focus moves only on the key-down event, but returning left consumes the
                    // key-up too, so default focus search never handles LEFT here.
                    if (left && ev.type == KeyEventType.KeyDown) {
                        runCatching { sportFocus.getValue(selected).requestFocus() }
                    }
                    left
                }
                .focusGroup()
                .verticalScroll(rememberScrollState())
                .padding(bottom = 40.mpx),
            verticalArrangement = Arrangement.spacedBy(6.mpx),
        ) {
            // These are all catalog leagues of the selected sport, whether or not they are
            // enabled.
            val all = SportsCatalog.leaguesOf(selected)
            // These are the enabled leagues of this sport in stored order. With c.leagues = [b, x,
            // a], where x belongs to another sport, and all = [a, b, c], ordered is [b, a] and
            // shown is [b, a, c].
            val ordered = c.leagues.mapNotNull { k -> all.firstOrNull { it.key == k } }
            // Re-key on orderVersion so a committed reorder rebuilds the list
            // in the new order.
            val shown = remember(selected, orderVersion) { ordered + all.filter { it !in ordered } }
            // shown is recomputed only when selected or orderVersion changes, so toggling a league
            // keeps the rows in place instead of jumping it to the enabled block.
            shown.forEach { l ->
                key(l.key) {
                    // The special cricket key shows the cricket label; every other league shows
                    // its own name.
                    val lName = leaguePickerLeagueName(cricketTxt, l)
                    val on = l.key in c.leagues
                    val v = SettingValue.Switch(on)
                    val helpLg = settingHelp(null, lName, l.country, v, compact = false)
                    // Enabled leagues swap the last hint for hold-OK-to-move
                    // and add the back hint.
                    val helpLgFull = if (on) helpLg.copy(
                        hints = helpLg.hints.dropLast(1) + Pair(holdHint, move) + backPair,
                    ) else helpLg
                    // A league the catalogue added lately is marked new.
                    val newBadge = stringResource(R.string.sports_new_badge).takeIf { l.key in SportsCatalog.newLeagueKeys }
                    // The description joins the country and the new badge when present, and
                    // becomes null when both are absent.
                    StageSettingRow(
                        OwnTVIcon.SPORTS, lName, listOfNotNull(l.country, newBadge).joinToString(dotSeparator()).ifEmpty { null }, v,
                        { leaguePickerToggleLeague(vm, l) },
                        help = helpLgFull,
                        onLongClick = {
                            leaguePickerLeagueOrder(on, ordered, lName, l, cricketTxt, vm, movingState)
                        },
                    )
                }
            }
        }
    }

    // Move popup: confirming a changed league order marks a reorder as
    // pending until the league list updates.
    moving?.let { lst ->
        val leagueList = lst.keys.all { it in c.leagues }
        // A list whose keys are all in c.leagues is treated as a league reorder. The flag is set
        // before commit runs, and only for a changed order, since an unchanged one may leave
        // c.leagues as it is and the flag would then fire on a later toggle.
        MovePopup(
            MoveList(
                title = lst.title,
                keys = lst.keys,
                names = lst.names,
                start = lst.start,
                commit = { new ->
                    if (leagueList && new != lst.keys) reorderPending = true
                    lst.commit.invoke(new)
                },
            ),
            move,
            onDone = { moving = null },
            onCancel = { moving = null },
        )
    }
}

private fun leaguePickerSelected(selected: MutableState<Sport>): Sport =
    selected.value

private fun setLeaguePickerSelected(
    selected: MutableState<Sport>,
    value: Sport,
) {
    selected.value = value
}

private fun leaguePickerOrderVersion(orderVersion: MutableState<Int>): Int =
    orderVersion.value

private fun setLeaguePickerOrderVersion(
    orderVersion: MutableState<Int>,
    value: Int,
) {
    orderVersion.value = value
}

private fun leaguePickerReorderPending(reorderPending: MutableState<Boolean>): Boolean =
    reorderPending.value

private fun setLeaguePickerReorderPending(
    reorderPending: MutableState<Boolean>,
    value: Boolean,
) {
    reorderPending.value = value
}

private fun leaguePickerMoving(moving: MutableState<MoveList?>): MoveList? =
    moving.value

private fun setLeaguePickerMoving(
    moving: MutableState<MoveList?>,
    value: MoveList?,
) {
    moving.value = value
}

/**
 * Setting a non-null MoveList is what shows the popup, and clearing it through onDone or onCancel
 * removes it.
 */
private fun leaguePickerStartMove(
    movingState: MutableState<MoveList?>,
    next: MoveList?,
) {
    setLeaguePickerMoving(movingState, next)
}

/**
 * The special key "cricket/all" gets the caller's localized label; every other league uses
 * League.name.
 */
private fun leaguePickerLeagueName(
    allLabel: String,
    league: League,
): String = if (league.key == "cricket/all") allLabel else league.name

private fun leaguePickerFocusLeagues(
    scope: ColumnScope,
    leaguesFocus: FocusRequester,
) {
    with(scope) { runCatching { leaguesFocus.requestFocus() } }
}

private fun leaguePickerSportOrder(
    allSportsLabel: String,
    sports: List<Sport>,
    sportNames: List<String>,
    row: Int,
    vm: SportsSettingsViewModel,
    movingState: MutableState<MoveList?>,
) {
    // Sports travel through the popup as enum names, and commit maps them back, dropping any name
    // that matches no Sport entry.
    val keys = sports.map { it.name }
    leaguePickerStartMove(
        movingState,
        MoveList(
            title = allSportsLabel,
            keys = keys,
            names = sportNames,
            start = row,
            commit = { reordered ->
                vm.setSportOrder(reordered.mapNotNull { name -> Sport.entries.firstOrNull { it.name == name } })
            },
        ),
    )
}

private fun leaguePickerFocusSport(
    selected: MutableState<Sport>,
    sport: Sport,
    state: FocusState,
) {
    if (state.isFocused) {
        setLeaguePickerSelected(selected, sport)
    }
}

private fun leaguePickerToggleLeague(
    vm: SportsSettingsViewModel,
    league: League,
) {
    vm.toggleLeague(league.key)
}

private fun leaguePickerLeagueOrder(
    on: Boolean,
    enabled: List<League>,
    name: String,
    league: League,
    allLabel: String,
    vm: SportsSettingsViewModel,
    movingState: MutableState<MoveList?>,
) {
    // Long-press opens the popup only on an enabled league when this sport has at least two
    // enabled ones; otherwise it does nothing.
    if (on && enabled.size > 1) {
        // Only this sport's enabled keys are offered and passed to setLeagueOrder, and start is
        // the pressed league's position among them.
        val keys = enabled.map { it.key }
        leaguePickerStartMove(
            movingState,
            MoveList(
                title = name,
                keys = keys,
                names = enabled.map { leaguePickerLeagueName(allLabel, it) },
                start = enabled.indexOf(league),
                commit = { vm.setLeagueOrder(it) },
            ),
        )
    }
}

// ───────────────────────────── move-order popup ─────────────────────────────

/**
 * Popup for reordering [list]: Cancel dismisses it, Save applies the new order
 * and then calls [onDone].
 */
@Composable
private fun MovePopup(
    list: MoveList,
    title: String,
    onDone: () -> Unit,
    onCancel: () -> Unit,
) {
    // order holds indices into list.keys, starting as identity. picked starts at list.start, so
    // the long-pressed row is already grabbed when the popup opens.
    val order = remember { mutableStateOf(list.keys.indices.toList()) }
    val picked = remember { mutableStateOf<Int?>(list.start) }
    val first = remember { FocusRequester() }
    // Short delay so the popup is laid out before focus is requested.
    LaunchedEffect(Unit) {
        // Waits 60 ms, then focuses the row of the starting item; runCatching absorbs a failure if
        // it is still not attached.
        delay(60)
        runCatching { first.requestFocus() }
    }
    val sa = stageAccent
    // save captures the order state object rather than its value, so Save commits whatever order
    // the rows hold at the moment of the click.
    StagePopup(
        title = title,
        body = stringResource(R.string.sports_move_instructions),
        width = 760.mpx,
        scroll = false,
        onDismiss = onCancel,
        buttons = {
            StageButton(stringResource(R.string.common_cancel), onCancel, height = 56.mpx, fontSize = 19)
            val save = remember(list, onDone) { { list.commit(order, onDone) } }
            StageButton(stringResource(R.string.common_save), save, height = 56.mpx, fontSize = 19, primary = true)
        },
        content = {
            MovePopupContent(list, sa.accent, order, first, picked)
        },
    )
}

fun movePopupOrder(order: MutableState<List<Int>>): List<Int> = order.value

fun setMovePopupOrder(
    order: MutableState<List<Int>>,
    value: List<Int>,
) {
    order.value = value
}

private fun movePopupPicked(picked: MutableState<Int?>): Int? = picked.value

private fun setMovePopupPicked(
    picked: MutableState<Int?>,
    value: Int?,
) {
    picked.value = value
}

/** Commit the current popup order as a list of keys and close. */
private fun MoveList.commit(order: MutableState<List<Int>>, onDone: () -> Unit) {
    // Maps display positions back to keys. For example, order [2, 0, 1] over keys [a, b, c] gives
    // [c, a, b], which is passed to commit before onDone closes the popup.
    val new = movePopupOrder(order).map { keys[it] }
    commit.invoke(new)
    onDone()
}

@Composable
private fun ColumnScope.MovePopupContent(
    list: MoveList,
    accent: Color,
    order: MutableState<List<Int>>,
    firstRow: FocusRequester,
    picked: MutableState<Int?>,
) {
    // weight(1f, fill = false) lets the list shrink to its content while still being bounded by
    // the popup's space.
    LazyColumn(
        modifier = Modifier.weight(1f, fill = false).fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(6.mpx),
    ) {
        // Rows are keyed by slot, the item's original index, so a moved row keeps its identity,
        // and its focus, as its position changes.
        items(movePopupOrder(order).size, key = { movePopupOrder(order)[it] }) { rowPos ->
            val slot = movePopupOrder(order)[rowPos]
            // picked stores a slot rather than a position, so the grabbed mark follows the item
            // while it moves; clicking a grabbed row releases it.
            val grabbed = movePopupPicked(picked) == slot
            StagePopupOption(
                title = list.names[slot],
                onClick = {
                    setMovePopupPicked(picked, if (grabbed) null else slot)
                },
                modifier = (if (slot == list.start) Modifier.focusRequester(
                    firstRow,
                ) else Modifier)
                    // While a row is carried, up/down moves it one place.
                    .onPreviewKeyEvent(MovePopupKeyHandler(grabbed, rowPos, order)),
                chosen = grabbed,
                leading = {
                    StagePopupIcon(
                        OwnTVIcon.MOVE,
                        if (grabbed) accent else StageColors.Dim,
                    )
                },
            )
        }
    }
}

/** One switch row per saved playlist, plus an "all playlists" master switch
 *  that clears the selection. An empty selection means channels from every
 *  playlist qualify. */
@Composable
private fun PlaylistRows(vm: SportsSettingsViewModel, c: SportsConfig) {
    // These are the same (id, name) pairs the main page uses for its playlist summary.
    val playlists by vm.playlists.collectAsStateWithLifecycle()
    // Stored ids without a current playlist are left out, so they neither light a switch nor keep
    // the master switch off.
    val chosen = playlists.map { it.first }.filter { it in c.sourceIds }.toSet()
    // The master switch is on only for an empty selection. Clicking it always clears sourceIds, so
    // clicking while it is already on changes nothing.
    Row(
        OwnTVIcon.PLAYLIST,
        stringResource(R.string.sports_all_playlists),
        null,
        value = SettingValue.Switch(chosen.isEmpty()),
        onClick = { vm.update { it.copy(sourceIds = emptySet()) } },
    )
    for ((id, name) in playlists) {
        Row(
            OwnTVIcon.PLAYLIST,
            name,
            null,
            value = SettingValue.Switch(id in chosen),
            onClick = {
                vm.update { s ->
                    s.copy(
                        sourceIds = if (id in chosen) {
                            // The write is based on chosen rather than s.sourceIds, so any toggle
                            // also drops stored ids that match no current playlist.
                            chosen - id
                        } else {
                            chosen + id
                        },
                    )
                }
            },
        )
    }
}

/** Team / league table: a team search with follow switches, the followed teams, and follow
 *  suggestions for teams or leagues. */
@Composable
private fun TeamRows(vm: SportsSettingsViewModel, c: SportsConfig) {
    // The query is plain remember, not saveable, so it is lost when this page leaves composition.
    var query by remember { mutableStateOf("") }
    val searchTitle = stringResource(R.string.sports_search_teams)
    StageFieldRow(
        icon = OwnTVIcon.SEARCH,
        label = searchTitle,
        value = query,
        onValueChange = { query = it },
        help = settingHelp(null, searchTitle, null, null, compact = false),
        placeholder = searchTitle,
    )
    // Re-runs the search whenever the query changes.
    val found by produceState(emptyList<FollowedTeam>(), query) {
        // The producer restarts for every query change, and found holds the latest result,
        // starting as an empty list.
        value = vm.searchTeams(query)
    }
    found.forEach { t ->
        val followed = c.teams.any { it.key == t.key }
        Row(
            OwnTVIcon.STAR, t.name, sportLabel(t.sport),
            SettingValue.Switch(followed),
        ) { vm.toggleTeam(t) }
    }
    // Followed teams are listed again with their switch on; tapping one calls toggleTeam, just
    // like the search rows.
    if (c.teams.isNotEmpty()) {
        StageSettingsHeading(stringResource(R.string.sports_my_teams), c.teams.size)
        c.teams.forEach { t ->
            Row(OwnTVIcon.STAR, t.name, sportLabel(t.sport), SettingValue.Switch(true)) {
                vm.toggleTeam(t)
            }
        }
    }
    // Recomputed from the current config on every composition of this page.
    val suggestions = vm.suggestions(c)
    if (suggestions.isNotEmpty()) {
        StageSettingsHeading(stringResource(R.string.sports_suggested), suggestions.size)
        suggestions.forEach { s ->
            val sub = if (s.team != null) {
                pluralStringResource(R.plurals.sports_watched_matches, s.plays, s.plays)
            } else {
                stringResource(R.string.sports_league_label)
            }
            Row(OwnTVIcon.STAR, s.name, sub,
                SettingValue.Action(stringResource(R.string.sports_follow))) {
                val t = s.team
                // A suggestion with a team follows that team; otherwise its key is toggled as a
                // league key.
                if (t != null) vm.toggleTeam(t) else vm.toggleLeague(s.key)
            }
        }
    }
}

@Composable
private fun AlertRows(vm: SportsSettingsViewModel, c: SportsConfig) {
    val a = c.alerts
    // Each toggle flips the saved value, not the captured a, so repeated taps act on the latest
    // config rather than this composition's snapshot.
    Row(
        OwnTVIcon.BELL,
        stringResource(R.string.sports_channel_goal_alerts),
        stringResource(R.string.sports_goal_alerts_description),
        SettingValue.Switch(a.enabled)
    ) { vm.toggleAlerts() }
    // The count 2 matches the two target rows below.
    StageSettingsHeading(stringResource(R.string.sports_alerts_for), 2)
    Row(
        OwnTVIcon.STAR,
        stringResource(R.string.sports_my_teams),
        null,
        SettingValue.Switch(a.myTeams)
    ) { vm.update { it.copy(alerts = it.alerts.copy(myTeams = !it.alerts.myTeams)) } }
    Row(
        OwnTVIcon.LAYERS,
        stringResource(R.string.sports_followed_leagues),
        stringResource(R.string.sports_followed_leagues_description),
        SettingValue.Switch(a.followedLeagues)
    ) { vm.update { it.copy(alerts = it.alerts.copy(followedLeagues = !it.alerts.followedLeagues)) } }
}

@Composable
private fun CodeRows(
    codes: List<String>, chosen: Set<String>, label: @Composable (String) -> String,
    onToggle: (String) -> Unit
) {
    // Each code becomes one switch row, with its label as the title and the raw code as the
    // description; a click hands the code to onToggle.
    for (code in codes)
        Row(OwnTVIcon.LANGUAGE, label(code), code, SettingValue.Switch(code in chosen)) {
            onToggle(
                code
            )
        }
}

@Composable
private fun RememberedRows(vm: SportsSettingsViewModel, c: SportsConfig) {
    // With nothing remembered, the page shows a single note and no rows.
    if (c.rememberedChannels.isEmpty()) {
        StageSettingsNote(stringResource(R.string.sports_remembered_channels), null)
        return
    }
    c.rememberedChannels.forEach { (key, ch) ->
        val league = SportsCatalog.league(key)
        // Unknown leagues fall back to the part of the key after '/'
        val name = league?.name ?: key.substringAfter('/')
        Row(OwnTVIcon.PLAYLIST, name, ch.name, SettingValue.Action(stringResource(R.string.common_delete))) {
            // Removes the key from the latest config's map, not from the c captured by this
            // composition.
            vm.update { it.copy(rememberedChannels = it.rememberedChannels - key) }
        }
    }
}
