package tv.own.owntv.features.sports

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import tv.own.owntv.R
import tv.own.owntv.core.sports.AutoRebuild
import tv.own.owntv.core.sports.MinQuality
import tv.own.owntv.core.sports.SportsCatalog
import tv.own.owntv.core.sports.SportsConfig
import tv.own.owntv.core.sports.SportsRefreshPolicy
import tv.own.owntv.features.settings.SettingValue
import tv.own.owntv.features.settings.StageSettingsHeading
import tv.own.owntv.ui.components.OwnTVIcon

// Lays out the main rows of the sports settings screen: each row's icon, title, summary and action.
@Composable
private fun MainRows(
    vm: SportsSettingsViewModel,
    c: SportsConfig,
    shown: Boolean,
    open: (SportsSettingsPage) -> Unit,
) {
    val sep = androidx.compose.ui.res.stringResource(R.string.content_epg_bits_separator)

    val leagues = c.leagues
    // Keeps catalog order and lists only sports that have at least one chosen league. Chosen
    // leagues the catalog does not know add no sport.
    val sports = SportsCatalog.sports.filter { sport ->
        leagues.any { SportsCatalog.league(it)?.sport == sport }
    }
    StageSettingsHeading(stringResource(R.string.sports_settings_what), 5, true)
    Row(
        OwnTVIcon.TILES, stringResource(R.string.sports_show_in_menu),
        stringResource(R.string.sports_show_in_menu_description),
        SettingValue.Switch(shown),
        onClick = { vm.toggleShowInMenu(shown) },
    )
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
    Row(
        OwnTVIcon.TILES, stringResource(R.string.sports_sport_buttons),
        stringResource(R.string.sports_sport_buttons_description),
        SettingValue.Segmented(buttons, if (c.allSports) 1 else 0),
        onStep = { vm.update { s -> s.copy(allSports = !s.allSports) } },
        onClick = { vm.update { it.copy(allSports = !it.allSports) } },
    )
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
    // Labels are built in entries order, so indexing them by ordinal gives the current quality's
    // label.
    val quals = MinQuality.entries.map { qualityLabel(it) }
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
    val playlists = vm.playlists.collectAsStateWithLifecycle()
    // Only playlists that still exist and whose id is chosen are named. If none match, the row
    // shows the all-playlists label.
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
    Row(
        OwnTVIcon.CLOCK, stringResource(R.string.sports_channel_match_reminders),
        stringResource(R.string.sports_match_reminders_description),
        SettingValue.Stepper(androidx.compose.ui.res.pluralStringResource(R.plurals.recording_minutes, c.reminderLeadMinutes, c.reminderLeadMinutes)),
        onStep = { vm.stepLeadMinutes(leads, it) },
        onClick = { vm.stepLeadMinutes(leads, 1) },
    )

    StageSettingsHeading(stringResource(R.string.content_channel_overlay_title), 2)
    // Summarises from whichever entry the map yields first, so the named channel follows the map's
    // iteration order.
    val first = c.rememberedChannels.entries.firstOrNull()
    Row(
        OwnTVIcon.PLAYLIST, stringResource(R.string.sports_remembered_channels),
        first?.let { (key, saved) ->
            val name = SportsCatalog.league(key)?.name ?: key.substringAfter('/')
            // The plural count is the number of remembered channels beyond the named one. With
            // three remembered, one is named and the count is 2. Exactly one uses a separate
            // non-plural string.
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
    Row(
        OwnTVIcon.HISTORY, stringResource(R.string.sports_auto_rebuild),
        stringResource(R.string.sports_auto_rebuild_description),
        SettingValue.Stepper(rebuildLabel(c.autoRebuild)),
        onStep = { vm.stepAutoRebuild(modes, it) },
        onClick = { vm.stepAutoRebuild(modes, 1) },
    )
    val refresh = SportsRefreshPolicy.LIVE_SECONDS_CHOICES
    Row(
        OwnTVIcon.LIVE_TV, stringResource(R.string.sports_live_refresh),
        stringResource(R.string.sports_live_refresh_description),
        SettingValue.Stepper(androidx.compose.ui.res.pluralStringResource(R.plurals.settings_nav_hide_after_seconds, c.liveRefreshSeconds, c.liveRefreshSeconds)),
        onStep = { vm.stepLiveRefresh(refresh, it) },
        onClick = { vm.stepLiveRefresh(refresh, 1) },
    )
    val rebuilding = vm.rebuilding.collectAsStateWithLifecycle()
    val rebuiltAt = vm.rebuiltAt.collectAsStateWithLifecycle()
    val uiLocale = androidx.compose.ui.platform.LocalConfiguration.current.locales[0]
    // A null from dayOf falls back to the "today" label. The day uses the primary UI locale, and
    // the separator sits between day and time.
    val lastText = rebuiltAt.value?.let { ms ->
        "${dayOf(ms, uiLocale) ?: stringResource(R.string.content_epg_today)}$sep${timeText(ms)}"
    }
    Row(
        OwnTVIcon.REFRESH, stringResource(R.string.sports_refresh_data_now),
        if (rebuilding.value) stringResource(R.string.sports_rebuilding)
        else lastText?.let { stringResource(R.string.sports_last_updated, it) },
        null,
        onClick = { vm.refreshNow(rebuilding) },
    )
    Row(
        OwnTVIcon.INFO, stringResource(R.string.sports_about),
        stringResource(R.string.sports_about_summary), SettingValue.Opens(null),
        onClick = { open(SportsSettingsPage.ABOUT) },
    )

}
