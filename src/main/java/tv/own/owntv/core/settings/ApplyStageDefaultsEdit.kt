/*
 * Applies stage defaults unless STAGE_DEFAULTS_APPLIED is already true, then removes the
 * background image path.
 */
package tv.own.owntv.core.settings

import androidx.datastore.preferences.core.MutablePreferences
import kotlin.jvm.internal.Ref
import tv.own.owntv.core.settings.SettingsRepository.Keys

internal class ApplyStageDefaultsEdit(private val oldPicture: Ref.ObjectRef<String?>) {
    suspend operator fun invoke(prefs: MutablePreferences) {
        if (prefs[Keys.STAGE_DEFAULTS_APPLIED] == true) return
        SettingsRepository.stageDefaults(prefs)
        // Read after stageDefaults runs; the caller gets that path, or null, through the shared
        // reference.
        oldPicture.element = prefs[Keys.BG_IMAGE_PATH]
        prefs.remove(Keys.BG_IMAGE_PATH)
    }
}
