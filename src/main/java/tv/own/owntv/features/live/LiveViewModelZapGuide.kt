/*
 * Picks which now/next guide data to show for a channel, keyed by channel id.
 */
package tv.own.owntv.features.live

import tv.own.owntv.core.database.entity.ChannelEntity
import tv.own.owntv.core.live.EpgNowNext

internal fun zapGuideEpg(
    pair: Pair<Long?, EpgNowNext?>,
    ch: ChannelEntity?,
): EpgNowNext? =
    if (pair.first != null && ch != null && pair.first == ch.id) {
        pair.second
    } else {
        null
    }
