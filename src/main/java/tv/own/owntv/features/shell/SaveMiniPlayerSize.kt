package tv.own.owntv.features.shell

import androidx.compose.runtime.State
import tv.own.owntv.core.player.MiniPlayerSize
import tv.own.owntv.core.settings.SettingsRepository

/** Avança o tamanho do mini-player para o próximo passo e o grava nas
 *  configurações. */
suspend fun saveMiniPlayerSize(
    settingsRepo: SettingsRepository,
    miniSizePct: State<Int>,
) {
    // Stores the step after the current value, read at call time, not the value itself.
    settingsRepo.setMiniPlayerSizePct(MiniPlayerSize.next(miniSizePct.value))
}
