package tv.own.owntv.core.database.entity

import androidx.room.Entity

/** How a profile sorts the seasons and episodes of one series. */
@Entity(tableName = "series_sort_order", primaryKeys = ["profileId", "seriesId"])
data class SeriesSortOrderEntity(
    val profileId: Long,
    val seriesId: Long,
    val seasonsDescending: Boolean = false,
    val episodesDescending: Boolean = false,
)
