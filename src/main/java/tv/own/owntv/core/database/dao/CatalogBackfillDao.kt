/*
 * Stores per-source backfill rows. clear drops one media type's rows of a source, pending reads
 * that source's unfinished rows of every type, and upsertAll writes rows back.
 */
package tv.own.owntv.core.database.dao

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert
import tv.own.owntv.core.database.entity.CatalogBackfillEntity
import tv.own.owntv.core.model.MediaType

@Dao
interface CatalogBackfillDao {
    @Query("DELETE FROM catalog_backfill WHERE sourceId = :sourceId AND mediaType = :mediaType")
    suspend fun clear(sourceId: Long, mediaType: MediaType)

    @Query("SELECT * FROM catalog_backfill WHERE sourceId = :sourceId AND complete = 0")
    suspend fun pending(sourceId: Long): List<CatalogBackfillEntity>

    @Upsert
    suspend fun upsertAll(rows: List<CatalogBackfillEntity>)
}
