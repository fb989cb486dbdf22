package tv.own.owntv.features.sports

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import kotlin.enums.EnumEntries
import tv.own.owntv.R
import tv.own.owntv.core.sports.AutoRebuild
import tv.own.owntv.core.sports.SportsConfig
import tv.own.owntv.core.sports.SportsRefreshPolicy

private fun SportsSettingsViewModel.toggleShownInMenu(shown: Boolean) {
    // Inverts the passed value, so callers pass the current state.
    setShownInMenu(!shown)
}

private fun State<List<Pair<Long, String>>>.playlistsValue(): List<Pair<Long, String>> = value

// Steps cyclically through the lead options; an unknown current value counts as the first one.
private fun SportsSettingsViewModel.stepReminderLead(leads: List<Int>, d: Int) {
    update {
        // mod, unlike %, keeps a negative step in range: with 4 leads, index 0 and d = -1 give 3,
        // the last lead. An empty list throws.
        val i = (leads.indexOf(it.reminderLeadMinutes).coerceAtLeast(0) + d).mod(leads.size)
        it.copy(reminderLeadMinutes = leads[i])
    }
}

private fun SportsSettingsViewModel.stepAutoRebuild(modes: EnumEntries<AutoRebuild>, d: Int) {
    update { it.nextAutoRebuild(modes, d) }
}

private fun SportsConfig.nextAutoRebuild(modes: EnumEntries<AutoRebuild>, d: Int): SportsConfig {
    // Indexing by ordinal assumes modes are AutoRebuild's entries in declaration order.
    val i = (autoRebuild.ordinal + d).mod(modes.size)
    return copy(autoRebuild = modes[i])
}

private fun SportsSettingsViewModel.stepLiveRefresh(refresh: List<Int>, d: Int) {
    update {
        // Wraps like the lead step; an unknown current value counts as the first option, and an
        // empty list throws.
        val i = (refresh.indexOf(it.liveRefreshSeconds).coerceAtLeast(0) + d).mod(refresh.size)
        it.copy(liveRefreshSeconds = refresh[i])
    }
}

private val State<Boolean>.isRebuilding: Boolean get() = value

private val State<Long?>.rebuiltAtValue: Long? get() = value

private fun State<Boolean>.rebuildIfIdle(vm: SportsSettingsViewModel) {
    // Skipped while a rebuild runs, so repeated presses start no second one.
    if (!isRebuilding) vm.rebuild()
}

@Composable
private fun alertsSummary(c: SportsConfig): String {
    val a = c.alerts
    return when {
        // Enabled with neither flag set shows "On".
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
            // Hours is both the plural quantity and the format argument.
            val hours = SportsRefreshPolicy.hoursOf(mode)
            pluralStringResource(
                R.plurals.sports_auto_rebuild_hours,
                hours,
                hours,
            )
        }
    }
