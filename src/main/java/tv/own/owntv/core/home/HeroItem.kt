package tv.own.owntv.core.home

import tv.own.owntv.core.database.entity.ChannelEntity
import tv.own.owntv.core.database.entity.EpisodeEntity
import tv.own.owntv.core.database.entity.MovieEntity
import tv.own.owntv.core.database.entity.SeriesEntity

/** A featured title of the home hero: the last channel, or a movie or episode in progress with where it stopped. */
sealed interface HeroItem {
    data class LiveHero(val channel: ChannelEntity, val watchedAt: Long) : HeroItem
    data class MovieHero(val movie: MovieEntity, val positionMs: Long) : HeroItem
    data class SeriesHero(val series: SeriesEntity, val episode: EpisodeEntity, val positionMs: Long) : HeroItem
}
