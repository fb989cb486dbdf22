package tv.own.owntv.core.repository

import tv.own.owntv.core.database.entity.EpisodeEntity

/** Episode rows to insert, rows to update and ids of rows to delete. */
data class EpisodeMergePlan(
    val inserts: List<EpisodeEntity>,
    val updates: List<EpisodeEntity>,
    val deleteIds: List<Long>,
)
