package tv.own.owntv.core.settings

import androidx.datastore.preferences.core.MutablePreferences
import tv.own.owntv.core.settings.SettingsRepository.Keys

/**
 * Checks against the repository's current choices list, not a fixed numeric range.
 */
internal fun MutablePreferences.setMaxVideoHeight(
    height: Int,
    repository: SettingsRepository,
) {
    // Heights outside the offered choices are stored as 0
    val valid = if (height in repository.maxVideoHeightChoices) height else 0
    this[Keys.MAX_VIDEO_HEIGHT] = valid
}
