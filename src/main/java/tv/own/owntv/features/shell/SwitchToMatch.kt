package tv.own.owntv.features.shell

import androidx.compose.runtime.State
import tv.own.owntv.core.database.entity.ChannelEntity
import tv.own.owntv.core.nav.MainSection
import tv.own.owntv.core.sports.WatchOption
import tv.own.owntv.core.sports.model.Match
import tv.own.owntv.features.live.LiveViewModel
import tv.own.owntv.features.sports.SportsPlayback

/**
 * Troca o player para a partida. Se houver canais para ela, toca o primeiro e
 * inicia a reprodução esportiva; senão a partida é guardada pendente, o player
 * é fechado e a tela vai para a aba Sports.
 */
suspend fun switchToMatch(
    sportsPlayback: SportsPlayback,
    match: Match,
    exitPlayer: () -> Unit,
    onSelectSection: (MainSection) -> Unit,
    liveVm: LiveViewModel,
    previewChannel: State<ChannelEntity?>,
) {
    val options = sportsPlayback.channelsFor(match)
    val best = options.firstOrNull()
    // No channel carries the match, so it is kept pending with the channel previewed now, then the
    // player closes for Sports.
    if (best == null) {
        sportsPlayback.pendingMatch.value = match to previewChannel.value
        exitPlayer()
        onSelectSection(MainSection.SPORTS)
        return
    }
    val started =
        liveVm.ensurePlayingByIdAsync(best.channel.id, options.map(WatchOption::channel))
    if (started) sportsPlayback.start(match, options)
}
