/*
 * Upserts one batch of guide programmes through the repository's DAO.
 */
package tv.own.owntv.core.repository

import tv.own.owntv.core.database.entity.EpgProgrammeEntity

internal class EpgProgrammeStore(
    private val repository: EpgRepository,
    private val batch: List<EpgProgrammeEntity>,
) {
    suspend fun store() {
        repository.epgDao.upsertProgrammes(batch)
    }
}
