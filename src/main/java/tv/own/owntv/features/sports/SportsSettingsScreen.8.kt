package tv.own.owntv.features.sports

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import tv.own.owntv.R
import tv.own.owntv.core.sports.FollowedTeam
import tv.own.owntv.core.sports.SportsConfig
import tv.own.owntv.features.settings.SettingValue
import tv.own.owntv.features.settings.StageFieldRow
import tv.own.owntv.features.settings.StageSettingsHeading
import tv.own.owntv.features.settings.settingHelp
import tv.own.owntv.ui.components.OwnTVIcon

/** Team / league table: a team search with follow switches, the followed teams, and follow
 *  suggestions for teams or leagues. */
@Composable
private fun TeamRows(vm: SportsSettingsViewModel, c: SportsConfig) {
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
        // A new query cancels the running search; the previous list stays shown until new results
        // arrive.
        value = vm.searchTeams(query)
    }
    found.forEach { t ->
        val followed = c.teams.any { it.key == t.key }
        Row(
            OwnTVIcon.STAR, t.name, sportLabel(t.sport),
            SettingValue.Switch(followed),
        ) { vm.toggleTeam(t) }
    }
    if (c.teams.isNotEmpty()) {
        StageSettingsHeading(stringResource(R.string.sports_my_teams), c.teams.size)
        c.teams.forEach { t ->
            Row(OwnTVIcon.STAR, t.name, sportLabel(t.sport), SettingValue.Switch(true)) {
                vm.toggleTeam(t)
            }
        }
    }
    // Recomputed on every recomposition from the current config.
    val suggestions = vm.suggestions(c)
    if (suggestions.isNotEmpty()) {
        StageSettingsHeading(stringResource(R.string.sports_suggested), suggestions.size)
        suggestions.forEach { s ->
            val sub = if (s.team != null) {
                // plays is passed twice: once to pick the plural form, once as the format
                // argument, so 3 gives the text for 3.
                pluralStringResource(R.plurals.sports_watched_matches, s.plays, s.plays)
            } else {
                stringResource(R.string.sports_league_label)
            }
            Row(OwnTVIcon.STAR, s.name, sub,
                SettingValue.Action(stringResource(R.string.sports_follow))) {
                // Copied to a local so the null check smart-casts; a suggestion without a team is
                // a league and is followed by its key.
                val t = s.team
                if (t != null) vm.toggleTeam(t) else vm.toggleLeague(s.key)
            }
        }
    }
}
