/*
 * Plays the chosen channel entity through the view model's playChannel.
 */
package tv.own.owntv.features.live

import tv.own.owntv.core.database.entity.ChannelEntity
import tv.own.owntv.player.LiveTuneController

internal suspend fun LiveViewModel.tuneByNumberPlay(controller: LiveTuneController, entity: ChannelEntity) {
    playChannel(entity)
}
