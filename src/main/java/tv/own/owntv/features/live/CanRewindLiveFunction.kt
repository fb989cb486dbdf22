/*
 * Decides whether the selected channel can be rewound, either by server catchup or by a local
 * timeshift buffer.
 */
package tv.own.owntv.features.live

import tv.own.owntv.core.database.entity.ChannelEntity
import tv.own.owntv.player.LiveTuneController

internal class CanRewindLiveFunction :
    suspend (ChannelEntity?, LiveTuneController.LocalTimeshift?) -> Boolean {
    /**
     * A null channel always gives false, even with a local timeshift; a catchup channel gives true
     * without one.
     */
    override suspend operator fun invoke(
        selected: ChannelEntity?,
        local: LiveTuneController.LocalTimeshift?,
    ) = (selected?.catchup == true) || (selected != null && local != null)
}
