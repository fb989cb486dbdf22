/*
 * Exposes the active profile's raw sports-config string as a flow; each source preferences
 * snapshot yields one emission.
 */
package tv.own.owntv.core.settings

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class SportsConfigPrefFlow(
    private val source: Flow<Preferences>,
    private val repository: SettingsRepository,
) : Flow<String?> {

    override suspend fun collect(collector: FlowCollector<String?>) {
        source.collect(SportsConfigPrefCollector(collector, repository))
    }
}
