/*
 * Registers each channel in a shared insertion-ordered map keyed by its trimmed, lowercased id. A
 * later duplicate of the same id keeps the earlier name and icon.
 */
package tv.own.owntv.core.repository

import java.util.LinkedHashMap
import tv.own.owntv.core.database.entity.EpgChannelEntity
import tv.own.owntv.core.epg.EpgMatcher

/** Register the channel once; the first occurrence wins. */
internal fun fillChannel(
    channels: LinkedHashMap<String, EpgChannelEntity>,
    storeId: Long,
    id: String,
    name: String?,
    icon: String?,
) {
    // Normalizing the key makes " BBC1 " and "bbc1" the same entry, "bbc1".
    val cid = id.trim().lowercase()
    channels.getOrPut(cid) {
        EpgChannelEntity(
            sourceId = storeId,
            epgChannelId = cid,
            displayName = name,
            iconUrl = icon,
            normName = name?.let(EpgMatcher::normalizeForEpg),
            normId = EpgMatcher.normalizeForEpg(cid),
        )
    }
}
