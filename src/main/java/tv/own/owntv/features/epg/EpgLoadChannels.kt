/*
 * Extension on EpgViewModel that builds the guide's channel list in fixed stages, each feeding the
 * next: two hiding filters, renaming, EPG matching, sorting, then narrowing by the live filter.
 * The caller supplies all Customize, scope and favourite state, so the function reads no other
 * view-model state except through applyEpgMatches.
 */
package tv.own.owntv.features.epg

import java.util.Locale

import tv.own.owntv.core.customize.CustomizeKeys
import tv.own.owntv.core.customize.SectionCustomizations
import tv.own.owntv.core.database.entity.ChannelEntity
import tv.own.owntv.core.live.LiveKey
import tv.own.owntv.core.settings.SettingsRepository.GuideSort

/**
 * Guide channel list: drops channels hidden by Customize, drops hidden categories when no
 * source scope ([memberIds]) is set, applies Customize renames and EPG matches, sorts by
 * [sortGuideMode] and narrows to [filter].
 */
internal suspend fun EpgViewModel.loadChannels(
    channels: List<ChannelEntity>,
    cust: SectionCustomizations,
    playlistIds: List<Long>,
    query: String,
    sortGuideMode: GuideSort,
    memberIds: Set<Long>?,
    hiddenCategoryIds: Set<Long>,
    favoriteIds: Set<Long>,
    filter: LiveKey?,
    folderKey: String?,
): List<ChannelEntity> {
    // The category filter applies only when memberIds is null, and channels with a null categoryId
    // always pass it; a rename is applied with copy, so the new name is what later sorting and
    // matching see.
    val auto =
        channels
            .filter { !cust.hiddenItems.containsKey(CustomizeKeys.channel(it)) }
            .filter { !(memberIds == null && it.categoryId != null && it.categoryId in hiddenCategoryIds) }
            .map { channel ->
                cust.itemNames[CustomizeKeys.channel(channel)]?.let { channel.copy(name = it) } ?: channel
            }
    val matched = applyEpgMatches(auto, cust, playlistIds, query)
    val byAlpha = compareBy<ChannelEntity> { it.name.lowercase(Locale.ROOT) }
    // Orders by sourceId, then sortOrder, then name; Locale.ROOT keeps lowercasing independent of
    // the device language.
    val byProvider =
        compareBy<ChannelEntity>(
            { it.sourceId },
            { it.sortOrder },
            { it.name.lowercase(Locale.ROOT) },
        )
    val sorted =
        when (sortGuideMode) {
            GuideSort.ALPHA -> matched.sortedWith(byAlpha)
            GuideSort.PROVIDER -> matched.sortedWith(byProvider)
            // Descending on a Boolean puts true first, so catch-up channels lead and each group
            // keeps provider order.
            GuideSort.CATCHUP ->
                matched.sortedWith(compareByDescending<ChannelEntity> { it.catchup }.then(byProvider))
            GuideSort.FAVORITES ->
                matched.sortedWith(compareByDescending<ChannelEntity> { it.id in favoriteIds }.then(byProvider))
            // LIVE_TV sorts exactly like PROVIDER here.
            GuideSort.LIVE_TV -> matched.sortedWith(byProvider)
        }
    if (filter == null || filter == LiveKey.All) return sorted
    // Any other filter keeps only ids in memberIds; with memberIds null, that leaves an empty
    // list.
    return when {
        filter == LiveKey.Catchup -> sorted.filter { it.catchup }
        // Folder members, minus channels whose moved-from origin is this folder.
        filter is LiveKey.Folder ->
            sorted.filter {
                // With folderKey null, no channel is excluded and only the categoryId test
                // applies.
                it.categoryId == filter.id &&
                    !(folderKey != null && cust.movedFromOrigin[CustomizeKeys.channel(it)] == folderKey)
            }
        else -> sorted.filter { (memberIds ?: emptySet()).contains(it.id) }
    }
}
