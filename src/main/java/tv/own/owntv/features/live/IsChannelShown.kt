/*
 * Decides whether a channel row appears: it must pass isChannelVisible, and a moved channel is
 * hidden only inside its original folder.
 */
package tv.own.owntv.features.live

import tv.own.owntv.core.customize.CustomizeKeys
import tv.own.owntv.core.customize.SectionCustomizations
import tv.own.owntv.core.database.entity.ChannelEntity
import tv.own.owntv.core.live.LiveKey
import tv.own.owntv.core.live.isChannelVisible

internal suspend fun isChannelShown(
    ch: ChannelEntity,
    cust: SectionCustomizations,
    hiddenCats: Set<Long>,
    key: LiveKey,
    movedFrom: Map<String, String>,
    model: LiveViewModel,
): Boolean {
    val base = isChannelVisible(ch, cust, hiddenCats, key)
    if (!base) return false
    // A channel with no moved-from entry is shown once it passes base visibility.
    val origin = movedFrom[CustomizeKeys.channel(ch)] ?: return true
    // Only suppress moved rows inside their original folder; elsewhere
    // the moved channel shows in place.
    return !(key is LiveKey.Folder && origin == model.folderContextKeys.value[key.id])
}
