package tv.own.owntv.features.sports

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import org.koin.compose.koinInject
import org.koin.compose.viewmodel.koinViewModel
import tv.own.owntv.core.database.entity.ChannelEntity
import tv.own.owntv.core.sports.model.League
import tv.own.owntv.core.sports.model.Match
import tv.own.owntv.features.live.LiveViewModel

/** Orchestrator: hub ⇄ match ⇄ league. */
@Composable fun SportsScreen(
    onPlayChannel: (ChannelEntity, List<ChannelEntity>) -> Unit,
    onAddPlaylist: () -> Unit,
    onChildFocused: () -> Unit,
    onEntryHook: (() -> Boolean) -> Unit,
    contentStart: Dp,
    modifier: Modifier = Modifier,
    active: Boolean = true,
    vm: SportsViewModel = koinViewModel(),
    liveVm: LiveViewModel = koinViewModel(),
) {
    var match by remember { mutableStateOf<Match?>(null) }
    var filters by remember { mutableStateOf(false) }
    // Key of the league being shown, or null when the hub or a match is shown.
    var league by remember { mutableStateOf<String?>(null) }
    // Picking a competition updates [league] together with the vm's own league state.
    val openLeague: (String?) -> Unit = { k -> league = k; vm.openLeague(k) }
    // Channel to go back to when leaving a match opened from the player, and
    // the key of the last opened match.
    var returnTo by remember { mutableStateOf<ChannelEntity?>(null) }
    var lastKey by remember { mutableStateOf<String?>(null) }
    // Only a non-null match updates lastKey, so closing a match keeps its key for the hub's
    // lastMatchKey.
    val open: (Match?) -> Unit = { m -> if (m != null) lastKey = m.key; match = m; vm.open(m) }

    // On entry, a match handed over by the player is opened (remembering its
    // channel); otherwise the match to return to after playback is re-opened.
    val playback = koinInject<SportsPlayback>()
    // Runs once on entry. A pending match from the player takes precedence over the return match,
    // and each is cleared before opening so the next entry does not re-open it.
    LaunchedEffect(Unit) {
        playback.pendingMatch.value?.let { (m, ch) ->
            playback.pendingMatch.value = null
            returnTo = ch
            open(m)
        } ?: playback.returnToMatch?.let { m ->
            playback.returnToMatch = null
            open(m)
        }
    }

    // Copied into locals because delegated state properties cannot be smart-cast.
    val current = match
    val leagueKey = league
    // A league takes precedence over an open match, so a league opened from a match screen is
    // shown above it.
    if (leagueKey != null) {
        // The league is cleared first; otherwise the league screen would keep hiding the chosen
        // match.
        // The league is kept in [SportsPlayback.hubLeague], so leaving the match, after the Player too, comes back to it.
        SportsLeagueScreen(vm, onMatch = { m -> playback.hubLeague = leagueKey; openLeague(null); open(m) },
            onBack = { openLeague(null) }, contentStart, modifier, active)
    } else if (current == null) {
        SportsHubScreen(vm, open, onPlayChannel, onChildFocused, onEntryHook,
            contentStart, modifier, lastMatchKey = lastKey, onOpenLeague = openLeague)
    } else {
        SportsMatchScreen(vm, liveVm,
            // Remember the current match so it is re-opened after playback.
            onPlay = { ch, zap -> playback.returnToMatch = current; onPlayChannel(ch, zap) },
            onOpenFilters = { filters = true },
            onOpenLeague = { k -> openLeague(League.keyOf(k.sport, k.leagueSlug)) },
            onAddPlaylist = onAddPlaylist,
            // Leaves the match and goes back to the channel it was opened from, if any.
            onReturnToChannel = {
                val ch = returnTo
                returnTo = null
                open(null)
                (playback.hubLeague as? String)?.let { playback.hubLeague = null; openLeague(it) }
                if (ch != null) {
                    // The zap list is the channels of the session's watch options.
                    val zap = playback.session.value?.options?.map { it.channel }.orEmpty()
                    onPlayChannel(ch, zap)
                }
            },
            contentStart, modifier, active)
        // Collected only while a match is shown.
        val page = vm.matchPage.collectAsStateWithLifecycle().value
        // The panel needs a loaded page that has a playlist, whatever the filters flag says.
        if (filters && page != null && page.hasPlaylist)
            SportsFilterPanel(page, vm::setFilter, vm::setRememberFilters, onDismiss = { filters = false })
    }
}
