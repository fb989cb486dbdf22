/*
 * Sets the AFR pause seconds, clamped, in a preferences edit.
 */
package tv.own.owntv.core.settings

import androidx.datastore.preferences.core.MutablePreferences

internal class AfrPauseSecsEdit(
    private val secs: Int,
    private val repository: SettingsRepository,
) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(p: MutablePreferences) {
        // -3 stores 0; values above afrPauseMaxSecs store that maximum.
        p[SettingsRepository.Keys.AFR_PAUSE_SECS] = secs.coerceIn(0, repository.afrPauseMaxSecs)
    }
}
