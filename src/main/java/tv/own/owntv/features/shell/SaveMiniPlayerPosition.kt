package tv.own.owntv.features.shell

import tv.own.owntv.core.player.MiniPlayerPosition
import tv.own.owntv.core.settings.SettingsRepository

/**
 * Grava nas configurações a próxima posição do mini-player no ecrã.
 */
suspend fun saveMiniPlayerPosition(
    settingsRepo: SettingsRepository,
    miniPos: MiniPlayerPosition,
) {
    // Saved as the enum constant's name, so renaming a constant changes what gets stored.
    settingsRepo.setMiniPlayerPosition(miniPos.next().name)
}
