/*
 * Drops hidden channels from a recently watched list, keeping the input order, and swaps in custom
 * display names.
 */
package tv.own.owntv.features.live

import tv.own.owntv.core.customize.CustomizeKeys
import tv.own.owntv.core.database.entity.ChannelEntity

/** Blendet ausgeblendete Kanäle und Kategorien aus + ersetzt Anzeigenamen durch Custom-Namen. */
internal class RecentlyWatchedFilter {
    /**
     * Channels without a categoryId always pass the category check, and a channel with no custom
     * name is returned unchanged.
     */
    operator fun invoke(list: List<ChannelEntity>, cs: LiveViewModel.CustState): List<ChannelEntity> =
        list
            .filter { ch ->
                CustomizeKeys.channel(ch) !in cs.cust.hiddenItems &&
                ch.categoryId?.let { it !in cs.hiddenCats } ?: true
            }
            .map { ch ->
                cs.cust.itemNames[CustomizeKeys.channel(ch)]
                    ?.let { ch.copy(name = it) } ?: ch
            }
}
