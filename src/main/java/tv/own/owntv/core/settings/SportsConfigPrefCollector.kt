/*
 * Collector adapter that emits, for each preferences snapshot, the active profile's sports-config
 * string, which may be null.
 */
package tv.own.owntv.core.settings

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.FlowCollector

class SportsConfigPrefCollector(
    private val collector: FlowCollector<String?>,
    private val repository: SettingsRepository,
) : FlowCollector<Preferences> {

    override suspend fun emit(value: Preferences) {
        val preferences = value
        // The profile is read from every snapshot, so after a profile switch the next emission
        // uses the new profile's key.
        val activeProfile = preferences[SettingsRepository.Keys.ACTIVE_PROFILE]
        // Falls back to profile id -1 when no profile is active
        collector.emit(preferences[repository.sportsConfigKey(activeProfile ?: -1L)])
    }
}
