/*
 * Normalizes EPG ids, fills programmes from cache or network, reloads, then flags a lone id
 * lacking upcoming programmes.
 */
package tv.own.owntv.features.epg

import tv.own.owntv.core.repository.storeProgrammesForIdsFromCache

internal suspend fun EpgViewModel.matchIdsInBackground(epgIds: Collection<String>): Unit {
    val ids = epgIds
        .asSequence()
        .map { it.trim().lowercase() }
        .filter { it.isNotBlank() }
        .toHashSet()
    if (ids.isEmpty()) return

    // A thrown error counts as unhandled, falling back to a full network refresh.
    val handled = runCatching { epgRepository.storeProgrammesForIdsFromCache(ids) }.getOrDefault(false)
    if (!handled) runCatching { refreshAllEpgFromNetwork() }

    load()

    if (ids.size == 1) {
        // A failed count defaults to 1, so errors never report MatchedNoProgrammes.
        val count = runCatching { epgDao.countUpcomingForChannel(ids.first(), System.currentTimeMillis()) }.getOrDefault(1)
        if (count == 0) _matchSummary.value = EpgMatchSummary.MatchedNoProgrammes
    }
}
