package tv.own.owntv.core.customize

import tv.own.owntv.core.database.OwnTVConverters
import tv.own.owntv.core.database.entity.CategoryEntity
import tv.own.owntv.core.database.entity.ChannelEntity
import tv.own.owntv.core.database.entity.MovieEntity
import tv.own.owntv.core.database.entity.SeriesEntity
import tv.own.owntv.core.model.MediaType

/**
 * The keys customizations are stored under. Item keys are `<mediaType>:<itemId>` with the media type
 * as the database stores it (a channel is `CHANNEL`), the same form as `CustomCategoryDao.stableItemKeys`; a provider category is keyed by its source and remote id (or
 * name), so it keeps its key when a refresh gives it a new row id.
 */
object CustomizeKeys {
    fun category(c: CategoryEntity): String = "${c.type}:category:${c.sourceId}:${c.remoteId ?: c.name}"

    fun channel(c: ChannelEntity): String = "${OwnTVConverters().fromMediaType(MediaType.LIVE)}:${c.id}"

    fun movie(m: MovieEntity): String = "${MediaType.MOVIE}:${m.id}"

    fun series(s: SeriesEntity): String = "${MediaType.SERIES}:${s.id}"

    /** The part of [key] after its last `:`. */
    fun tailOf(key: String): String = key.substringAfterLast(':')
}
