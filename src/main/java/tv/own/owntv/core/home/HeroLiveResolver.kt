/*
 * Invoking it turns the held watched channel and its watch time into a live hero.
 */
package tv.own.owntv.core.home

import tv.own.owntv.core.database.dao.ChannelWithWatchedAt

class HeroLiveResolver(private val watched: ChannelWithWatchedAt) {
    suspend operator fun invoke(): HeroItem =
        HeroItem.LiveHero(watched.channel, watched.watchedAt)
}
