package tv.own.owntv.features.settings

import kotlinx.coroutines.flow.FlowCollector
import tv.own.owntv.core.database.entity.SourceEntity
import tv.own.owntv.core.model.SourceType

// Maps sources to their expiry text; only Xtream and Stalker sources have one, and fetched values are cached.
internal class SettingsHashMapCollector<T>(
    private val downstream: FlowCollector<HashMap<Long, String>>,
    private val viewModel: SettingsViewModel,
) : FlowCollector<T> {
    override suspend fun emit(
        value: T,
    ) {
        // Each emission sends a fresh map, so entries for removed sources disappear.
        downstream.emit(HashMap<Long, String>().apply {
            for (s in value as List<*>) {
                s as SourceEntity
                if (s.type != SourceType.XTREAM && s.type != SourceType.STALKER) continue
                // A null fetch result is not cached, so that source is fetched again next
                // emission.
                val cached = viewModel.expiryCache.get(s.id) ?: viewModel.fetchExpiry(s)?.also { viewModel.expiryCache.put(s.id, it) }
                if (cached != null) put(s.id, cached)
            }
        })
    }
}
