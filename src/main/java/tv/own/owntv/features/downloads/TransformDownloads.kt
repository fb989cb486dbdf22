package tv.own.owntv.features.downloads

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf
import tv.own.owntv.core.database.entity.DownloadEntity
import tv.own.owntv.core.model.MediaType

// Emits the profile's downloads with items hidden from the movie or series library
// (or for a kids profile) filtered out; a negative profile id yields an empty list.
internal suspend fun DownloadsViewModel.transformDownloads(
    collector: FlowCollector<List<DownloadEntity>>,
    pid: Long,
) { val profileId = pid
            // A negative id subscribes to no DAO and emits a single empty list.
            if (profileId < 0) {
                flowOf(emptyList())
            } else {
                // combine emits only after all four sources have emitted, then again whenever any
                // of them changes.
                combine(
                    downloadDao.observeForProfile(profileId),
                    customize.observe(profileId, MediaType.MOVIE),
                    customize.observe(profileId, MediaType.SERIES),
                    profileDao.observeById(profileId),
                ) { rows, hiddenMovies, hiddenSeries, profile ->
                    if (hiddenMovies.hiddenItems.isEmpty() && hiddenSeries.hiddenItems.isEmpty() && profile?.isKids != true) return@combine rows
                    val isKids = profile?.isKids == true
                    rows.filterNot { isHidden(it, hiddenMovies, hiddenSeries, isKids) }
                }
            }.let { collector.emitAll(it) } }
