package tv.own.owntv.core.repository

import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.map
import tv.own.owntv.core.database.dao.SourceDao
import tv.own.owntv.core.database.entity.SourceEntity
import tv.own.owntv.core.settings.SettingsRepository

/** The active profile's sources, with the ids of those that carry each section. */
data class ActiveProfileSources(val profileId: Long, val sources: List<SourceEntity>) {
    val liveSourceIds: List<Long> = sources.filter { it.syncLive }.map { it.id }
    val movieSourceIds: List<Long> = sources.filter { it.syncMovies }.map { it.id }
    val seriesSourceIds: List<Long> = sources.filter { it.syncSeries }.map { it.id }
}

/** Follows the active profile and the sources linked to it. */
@OptIn(ExperimentalCoroutinesApi::class)
fun activeProfileSources(settings: SettingsRepository, sourceDao: SourceDao): Flow<ActiveProfileSources> =
    settings.activeProfileId
        .flatMapLatest { profileId -> sourceDao.observeForProfile(profileId).map { ActiveProfileSources(profileId, it) } }
        .distinctUntilChanged()
