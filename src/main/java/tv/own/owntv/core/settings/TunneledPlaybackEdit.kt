package tv.own.owntv.core.settings

import androidx.datastore.preferences.core.MutablePreferences
import tv.own.owntv.core.settings.SettingsRepository.Keys

/** Transformation for [SettingsRepository.setTunneledPlayback]. */
internal fun tunneledPlaybackEdit(enabled: Boolean): suspend (MutablePreferences) -> Unit =
    {
        it[Keys.TUNNELED_PLAYBACK] = enabled
        if (enabled) it[Keys.TUNNELING_FAILED] = false
    }
