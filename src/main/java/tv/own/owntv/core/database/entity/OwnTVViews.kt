package tv.own.owntv.core.database.entity

import androidx.room.DatabaseView

/*
 * Second names of the tables, as the DAOs' SQL reads them. Every stored row is part of the current sync, so
 * `inCurrentSync` is 1 in each view.
 */

/** `movies` under the name `vod_movies`. */
@DatabaseView(viewName = "vod_movies", value = "SELECT * FROM movies")
data class VodMovieView(val id: Long, val sourceId: Long)

/** `series` under the name `tv_series`. */
@DatabaseView(viewName = "tv_series", value = "SELECT * FROM series")
data class TvSeriesView(val id: Long, val sourceId: Long)

/** Movies and series with their media type. */
@DatabaseView(
    viewName = "vod_items",
    value = "SELECT id, 'MOVIE' AS type, 1 AS inCurrentSync FROM movies " +
        "UNION ALL SELECT id, 'SERIES' AS type, 1 AS inCurrentSync FROM series",
)
data class VodItemView(val id: Long, val type: String, val inCurrentSync: Boolean)

/** Episodes with their media type. */
@DatabaseView(viewName = "series_episodes", value = "SELECT id, 'EPISODE' AS type, 1 AS inCurrentSync FROM episodes")
data class SeriesEpisodeView(val id: Long, val type: String, val inCurrentSync: Boolean)

/** Each episode ([contentId]) under its series ([mediaId]). */
@DatabaseView(viewName = "episode_snapshot", value = "SELECT id AS contentId, seriesId AS mediaId FROM episodes")
data class EpisodeSnapshotView(val contentId: Long, val mediaId: Long)

/** A category of one media type, once for each profile its source is linked to. */
private const val GROUPS =
    "SELECT c.id AS id, ps.profileId AS profile_id, c.sourceId AS source_id, c.remoteId AS remote_id, c.name AS name " +
        "FROM categories c JOIN profile_source ps ON ps.sourceId = c.sourceId WHERE c.type = "

@DatabaseView(viewName = "channel_groups", value = "$GROUPS'CHANNEL'")
data class ChannelGroupView(val id: Long, val profile_id: Long, val source_id: Long, val remote_id: String?, val name: String)

@DatabaseView(viewName = "vod_movie_groups", value = "$GROUPS'MOVIE'")
data class VodMovieGroupView(val id: Long, val profile_id: Long, val source_id: Long, val remote_id: String?, val name: String)

@DatabaseView(viewName = "series_groups", value = "$GROUPS'SERIES'")
data class SeriesGroupView(val id: Long, val profile_id: Long, val source_id: Long, val remote_id: String?, val name: String)
