package tv.own.owntv.features.sports

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import tv.own.owntv.R
import tv.own.owntv.core.sports.SportsCatalog
import tv.own.owntv.core.sports.SportsConfig
import tv.own.owntv.features.settings.SettingValue
import tv.own.owntv.features.settings.StageSettingsHeading
import tv.own.owntv.features.settings.StageSettingsNote
import tv.own.owntv.ui.components.OwnTVIcon

@Composable
private fun AlertRows(vm: SportsSettingsViewModel, c: SportsConfig) {
    val a = c.alerts
    // Each toggle flips the value read inside update, not the captured a, so repeated taps act on
    // the latest config rather than this composition's snapshot.
    Row(
        OwnTVIcon.BELL,
        stringResource(R.string.sports_channel_goal_alerts),
        stringResource(R.string.sports_goal_alerts_description),
        SettingValue.Switch(a.enabled)
    ) { vm.update { it.copy(alerts = it.alerts.copy(enabled = !it.alerts.enabled)) } }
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
    for (code in codes)
        // The raw code doubles as the row description; the switch is on only while the code is in
        // chosen.
        Row(OwnTVIcon.LANGUAGE, label(code), code, SettingValue.Switch(code in chosen)) {
            onToggle(
                code
            )
        }
}

@Composable
private fun RememberedRows(vm: SportsSettingsViewModel, c: SportsConfig) {
    // An empty map shows a single note instead of rows, and the return skips the loop.
    if (c.rememberedChannels.isEmpty()) {
        StageSettingsNote(stringResource(R.string.sports_remembered_channels), null)
        return
    }
    c.rememberedChannels.forEach { (key, ch) ->
        val league = SportsCatalog.league(key)
        // Unknown leagues fall back to the part of the key after '/'
        val name = league?.name ?: key.substringAfter('/')
        Row(OwnTVIcon.PLAYLIST, name, ch.name, SettingValue.Action(stringResource(R.string.common_delete))) {
            // Subtracting the key drops only this league's remembered channel; other entries stay.
            vm.update { it.copy(rememberedChannels = it.rememberedChannels - key) }
        }
    }
}
