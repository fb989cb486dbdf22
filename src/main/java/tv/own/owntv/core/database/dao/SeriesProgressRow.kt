package tv.own.owntv.core.database.dao

/** The latest saved episode position of one series. */
data class SeriesProgressRow(
    val seriesId: Long,
    val positionMs: Long,
    val durationMs: Long,
)
