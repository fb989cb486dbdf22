package tv.own.owntv.core.settings

import androidx.datastore.preferences.core.MutablePreferences
import tv.own.owntv.core.player.SurroundMode
import tv.own.owntv.core.settings.SettingsRepository.Keys

/** Transformation for [SettingsRepository.setSurroundMode]. */
internal fun surroundModeEdit(mode: SurroundMode): suspend (MutablePreferences) -> Unit =
    {
        it[Keys.SURROUND_MODE] = mode.name
        it[Keys.SURROUND_SOUND] = (mode == SurroundMode.SURROUND)
    }
