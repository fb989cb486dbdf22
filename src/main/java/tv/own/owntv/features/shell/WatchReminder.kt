package tv.own.owntv.features.shell

import androidx.compose.runtime.MutableState
import tv.own.owntv.core.database.entity.ReminderEntity
import tv.own.owntv.core.nav.MainSection
import tv.own.owntv.core.reminder.ReminderManager
import tv.own.owntv.core.subtitles.SubtitleController
import tv.own.owntv.features.home.HomeViewModel
import tv.own.owntv.features.live.LiveViewModel
import tv.own.owntv.player.OwnTVPlayer

/** Assistir agora a partir de um lembrete: dispensa o lembrete, inicia o canal
 *  e, se a reprodução começar, abre o player em fullscreen pelo fluxo
 *  `openFullscreen` (Live Tv). Se o canal não tocar, o fullscreen não abre. */
suspend fun watchReminder(
    r: ReminderEntity,
    reminderManager: ReminderManager,
    liveVm: LiveViewModel,
    selectedSection: MainSection,
    homeVm: HomeViewModel,
    subtitleController: SubtitleController,
    player: OwnTVPlayer,
    restoreFocus: MutableState<Boolean>,
    zapSource: MutableState<MainSection>,
    playerMode: MutableState<PlayerMode>,
) {
    // Dismissed before playback is tried, so the reminder stays dismissed even if the channel
    // fails to start.
    reminderManager.dismiss(r.id)
    // On false the channel did not start and fullscreen is not opened.
    val entered = liveVm.ensurePlayingByIdAsync(r.channelId)
    if (entered) {
        openFullscreen(
            selectedSection = selectedSection,
            homeVm = homeVm,
            liveVm = liveVm,
            subtitleController = subtitleController,
            player = player,
            restoreFocus = restoreFocus,
            zapSource = zapSource,
            playerMode = playerMode,
            origin = MainSection.LIVE_TV,
        )
    }
}
