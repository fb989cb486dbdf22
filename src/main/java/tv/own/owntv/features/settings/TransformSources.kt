package tv.own.owntv.features.settings

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOf
import tv.own.owntv.core.database.entity.SourceEntity

// A negative id means no source is selected.
internal inline fun SettingsViewModel.transformSources(sourceId: Long): Flow<List<SourceEntity>> {
    // Zero is a real id here and still queries the repository.
    return if (sourceId < 0) flowOf(emptyList()) else sourceRepository.observeSources(sourceId)
}
