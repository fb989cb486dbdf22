package tv.own.owntv.core.database.entity

import androidx.room.Entity
import tv.own.owntv.core.model.MediaType

/**
 * The backfill plan of one provider category: the pages from [nextPage] to [totalPages] (of [perPage] items,
 * [totalItems] in all) still to fetch, their items sorted from [sortBase]; [complete] once nothing is left.
 */
@Entity(tableName = "catalog_backfill", primaryKeys = ["sourceId", "mediaType", "categoryRemoteId"])
data class CatalogBackfillEntity(
    val sourceId: Long,
    val mediaType: MediaType,
    val categoryRemoteId: String,
    val categoryId: Long,
    val totalItems: Int,
    val perPage: Int,
    val nextPage: Int,
    val totalPages: Int,
    val sortBase: Int,
    val complete: Boolean,
)
