package tv.own.owntv.features.sports

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import tv.own.owntv.R
import tv.own.owntv.core.sports.SportsConfig
import tv.own.owntv.features.settings.SettingValue
import tv.own.owntv.ui.components.OwnTVIcon
import tv.own.owntv.ui.stage.StagePopupIcon
import tv.own.owntv.ui.stage.StagePopupOption
import tv.own.owntv.ui.theme.StageColors
import tv.own.owntv.ui.theme.mpx

/** Commit the current popup order as a list of keys and close. */
private fun MoveList.commit(order: MutableState<List<Int>>, onDone: () -> Unit) {
    // `order` holds indices into `keys`, so they are mapped back to keys before they are
    // committed.
    val new = movePopupOrder(order).map { keys[it] }
    commit(new)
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
    LazyColumn(
        modifier = Modifier.weight(1f, fill = false).fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(6.mpx),
    ) {
        // Rows are keyed by slot, not by position, so a moved row keeps its identity and its focus
        // as it changes place.
        items(movePopupOrder(order).size, key = { movePopupOrder(order)[it] }) { rowPos ->
            val slot = movePopupOrder(order)[rowPos]
            val grabbed = movePopupPicked(picked) == slot
            StagePopupOption(
                title = list.names[slot],
                onClick = {
                    setMovePopupPicked(picked, if (grabbed) null else slot)
                },
                modifier = (if (slot == list.start) Modifier.focusRequester(
                    firstRow,
                ) else Modifier)
                    .onPreviewKeyEvent { ev ->
                        // While a row is carried, up/down moves it one place.
                        if (!grabbed || ev.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                        val to = when (ev.key) {
                            Key.DirectionUp -> rowPos - 1
                            Key.DirectionDown -> rowPos + 1
                            else -> return@onPreviewKeyEvent false
                        }
                        val current = movePopupOrder(order)
                        if (to in current.indices) {
                            // removeAt runs before add, so `to` indexes the shortened list. With
                            // [a,b,c], moving row 1 to 0 removes b to give [a,c], then inserts it
                            // to give [b,a,c].
                            order.value = current.toMutableList().apply { add(to, removeAt(rowPos)) }
                        }
                        // The key is consumed even when the move is out of range, so a carried row
                        // at either end does not hand focus out of the list.
                        true
                    },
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
    val playlists by vm.playlists.collectAsStateWithLifecycle()
    // Ids in sourceIds that match no current playlist are dropped here. If every chosen playlist
    // is gone, the selection reads as empty and the "all" switch shows on.
    val chosen = playlists.map { it.first }.filter { it in c.sourceIds }.toSet()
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
                            // Turning off the last chosen playlist leaves an empty set, which
                            // means every playlist qualifies again.
                            chosen - id
                        } else {
                            // The set is rebuilt from `chosen`, so any ids that match no playlist
                            // are pruned on each toggle.
                            chosen + id
                        },
                    )
                }
            },
        )
    }
}
