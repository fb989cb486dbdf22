package tv.own.owntv.features.sports

import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.res.stringResource
import tv.own.owntv.R
import tv.own.owntv.core.sports.SportsCatalog
import tv.own.owntv.core.sports.SportsConfig
import tv.own.owntv.features.settings.SettingValue
import tv.own.owntv.features.settings.StageSettingRow
import tv.own.owntv.features.settings.settingHelp
import tv.own.owntv.ui.components.OwnTVIcon
import tv.own.owntv.ui.theme.mpx

@Composable
private fun LeaguePicker(
    vm: SportsSettingsViewModel,
    c: SportsConfig,
    rowsFocus: FocusRequester,
    modifier: Modifier,
) {
    // Indices into sports, sportNames and the sport MoveList all follow this order, so si must
    // refer to the same sport in each.
    val sports = c.orderSports(SportsCatalog.sports)
    // sports.first() throws on an empty catalog, so at least one sport must exist.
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
        // This effect also runs on first composition. reorderPending is false then, so the order
        // is not rebuilt.
        if (reorderPending) {
            reorderPending = false
            orderVersion++
        }
    }
    // Each sport row gets a stable FocusRequester so ← from the leagues list
    // can hand focus back to the selected sport. Keyed by Sport.
    val sportFocus = remember { SportsCatalog.sports.associateWith { FocusRequester() } }
    // null = browsing; non-null = a list being reordered in the move popup.
    var moving by remember { mutableStateOf<MoveList?>(null) }
    val loadHint = stringResource(R.string.sports_load_time_warning)
    val holdHint = stringResource(R.string.content_key_hold_ok)
    val move = stringResource(R.string.content_move)
    val backPair = Pair(stringResource(R.string.common_back), stringResource(R.string.common_nav_settings))
    // Resolved once and reused by every row below.
    val sportNames = sports.map { sportLabel(it) }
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
                    // Counts enabled leagues of this sport. Zero gives a null badge rather than
                    // "0".
                    val n = SportsCatalog.leaguesOf(s).count { it.key in c.leagues }
                    val sName = sportNames[si]
                    val opens = SettingValue.Opens(if (n > 0) "$n" else null)
                    val helpSport = settingHelp(null, sName, loadHint, opens, compact = false).copy(
                        hints = listOf(
                            Pair(stringResource(R.string.common_ok), stringResource(R.string.settings_key_open)),
                            Pair(holdHint, move), backPair,
                        ),
                    )
                    // OK jumps focus into the leagues pane, and a long press opens the move popup
                    // for this sport at index si.
                    StageSettingRow(
                        OwnTVIcon.SPORTS, sName, null, opens,
                        { runCatching { leaguesFocus.requestFocus() } },
                        Modifier.focusRequester(sportFocus.getValue(s)).onFocusChanged { if (it.isFocused) selected = s },
                        helpSport,
                        { moving = MoveList(sName, sportNames, si) { to -> vm.moveSport(sports[si], to) } },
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
                    if (left && ev.type == KeyEventType.KeyDown) {
                        // requestFocus can throw if the sport row is not attached yet. The failure
                        // is swallowed and focus stays where it is.
                        runCatching { sportFocus.getValue(selected).requestFocus() }
                    }
                    // Returning true for both event types keeps the default LEFT focus search from
                    // also running.
                    left
                }
                .focusGroup()
                .verticalScroll(rememberScrollState())
                .padding(bottom = 40.mpx),
            verticalArrangement = Arrangement.spacedBy(6.mpx),
        ) {
            val all = SportsCatalog.leaguesOf(selected)
            // Only enabled leagues of the selected sport, in c.leagues order. Disabled ones are
            // appended after them below. Example: leagues A, B, C with c.leagues = [C, A] gives
            // ordered [C, A] and shown [C, A, B].
            val ordered = c.leagues.mapNotNull { k -> all.firstOrNull { it.key == k } }
            // Re-key on orderVersion so a committed reorder rebuilds the list
            // in the new order.
            val shown = remember(selected, orderVersion) { ordered + all.filter { it !in ordered } }
            // shown is only rebuilt when the sport or orderVersion changes, so toggling a league
            // leaves the visible order and focus in place. A toggle changes c.leagues, but
            // reorderPending stays false, so orderVersion is not bumped.
            shown.forEach { l ->
                key(l.key) {
                    val lName = leagueName(cricketTxt, l)
                    val on = l.key in c.leagues
                    val v = SettingValue.Switch(on)
                    val helpLg = settingHelp(null, lName, l.country, v, compact = false)
                    // Enabled leagues swap the last hint for hold-OK-to-move
                    // and add the back hint.
                    val helpLgFull = if (on) helpLg.copy(
                        hints = helpLg.hints.dropLast(1) + Pair(holdHint, move) + backPair,
                    ) else helpLg
                    StageSettingRow(
                        OwnTVIcon.SPORTS, lName, l.country, v,
                        { vm.toggleLeague(l) },
                        help = helpLgFull,
                        onLongClick = {
                            if (on) {
                                // Only enabled leagues open the popup. Since on means l.key is in
                                // c.leagues, l is in ordered and indexOf never returns -1. The
                                // index is among enabled leagues only, matching the list of names
                                // shown.
                                moving = MoveList(
                                    lName,
                                    ordered.map { leagueName(cricketTxt, it) },
                                    ordered.indexOf(l),
                                ) { to -> vm.moveLeague(l, to) }
                            }
                        },
                    )
                }
            }
        }
    }

    // Move popup: confirming marks a reorder as pending until the league
    // list updates.
    moving?.let { lst ->
        MovePopup(
            lst,
            move = move,
            onConfirm = { moving = null; reorderPending = true },
            onDismiss = { moving = null },
        )
    }
}
