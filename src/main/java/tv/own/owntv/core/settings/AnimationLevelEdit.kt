/*
 * Stores the animation level as its enum constant name, so renaming a constant changes the written
 * string.
 */
package tv.own.owntv.core.settings

import androidx.datastore.preferences.core.MutablePreferences
import tv.own.owntv.core.theme.AnimationLevel

internal class AnimationLevelEdit(private val level: AnimationLevel) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(p: MutablePreferences) {
        p[SettingsRepository.Keys.ANIMATION_LEVEL] = level.name
    }
}
