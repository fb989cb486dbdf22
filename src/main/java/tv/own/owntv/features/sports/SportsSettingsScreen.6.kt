package tv.own.owntv.features.sports

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.res.stringResource
import kotlinx.coroutines.delay
import tv.own.owntv.R
import tv.own.owntv.core.sports.model.League
import tv.own.owntv.core.sports.model.Sport
import tv.own.owntv.ui.stage.StageButton
import tv.own.owntv.ui.stage.StagePopup
import tv.own.owntv.ui.theme.mpx
import tv.own.owntv.ui.theme.stageAccent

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

private fun leaguePickerStartMove(
    movingState: MutableState<MoveList?>,
    next: MoveList?,
) {
    setLeaguePickerMoving(movingState, next)
}

/**
 * The "cricket/all" entry is shown under the shared all label instead of its own name.
 */
private fun leaguePickerLeagueName(
    allLabel: String,
    league: League,
): String = if (league.key == "cricket/all") allLabel else league.name

private fun leaguePickerFocusLeagues(
    scope: ColumnScope,
    leaguesFocus: FocusRequester,
) {
    // Same guard as in the popup: a focus request on an unattached requester is ignored, not
    // thrown.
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
    // Keys are enum names, so the apply callback maps them back through Sport.entries; any name
    // that matches no entry is dropped from the saved order.
    val keys = sports.map { it.name }
    leaguePickerStartMove(
        movingState,
        MoveList(
            title = allSportsLabel,
            keys = keys,
            labels = sportNames,
            start = row,
            apply = { reordered ->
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
    // Selection only follows focus gained; losing focus leaves the current sport selected.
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
    // Reordering is offered only for an enabled league with at least one other enabled league;
    // otherwise nothing is started.
    if (on && enabled.size > 1) {
        val keys = enabled.map { it.key }
        leaguePickerStartMove(
            movingState,
            MoveList(
                title = name,
                keys = keys,
                labels = enabled.map { leaguePickerLeagueName(allLabel, it) },
                start = enabled.indexOf(league),
                apply = { vm.setLeagueOrder(it) },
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
    // Holds indices into list.keys, starting as identity, e.g. three keys give [0, 1, 2]. It is
    // not keyed on list, so a new list passed to the same popup keeps the old order.
    val order = remember { mutableStateOf(list.keys.indices.toList()) }
    // The row to highlight first is the one the popup was opened from.
    val picked = remember { mutableStateOf<Int?>(list.start) }
    val first = remember { FocusRequester() }
    // Short delay so the popup is laid out before focus is requested.
    LaunchedEffect(Unit) {
        delay(60)
        // requestFocus throws when the requester is not attached yet; the failure is swallowed so
        // the popup still opens, only without initial focus.
        runCatching { first.requestFocus() }
    }
    val sa = stageAccent
    StagePopup(
        title = title,
        body = stringResource(R.string.sports_move_instructions),
        width = 760.mpx,
        scroll = false,
        onDismiss = onCancel,
        buttons = {
            StageButton(stringResource(R.string.common_cancel), onCancel, height = 56.mpx, fontSize = 19)
            val save = remember(list, onDone) { { movePopupSave(list, onDone, order) } }
            StageButton(stringResource(R.string.common_save), save, height = 56.mpx, fontSize = 19, primary = true)
        },
        content = {
            movePopupBody(list, sa.accent, order, first, picked, this)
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
