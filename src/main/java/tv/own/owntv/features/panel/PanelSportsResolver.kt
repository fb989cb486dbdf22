/*
 * Looks up watch options for one match. It first reads one snapshot each of the active profile's
 * sources, its live customizations and its live categories. It then pages through every live
 * source's channels, skips hidden ones and sorts the rest into event and likely lists. Guide-tier
 * options from the reader are ranked together with those lists. Each ranked result becomes a row
 * with its category name. Because every read uses first(), a call's result never changes after it
 * returns.
 */
package tv.own.owntv.features.panel

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext
import tv.own.owntv.core.content.AdultCategoryClassifier
import tv.own.owntv.core.customize.CustomizationStore
import tv.own.owntv.core.customize.CustomizeKeys
import tv.own.owntv.core.database.dao.CategoryDao
import tv.own.owntv.core.database.dao.ChannelDao
import tv.own.owntv.core.database.dao.ProfileDao
import tv.own.owntv.core.database.dao.SourceDao
import tv.own.owntv.core.database.entity.ChannelEntity
import tv.own.owntv.core.model.MediaType
import tv.own.owntv.core.repository.activeProfileSources
import tv.own.owntv.core.settings.SettingsRepository
import tv.own.owntv.core.sports.WatchMatcher
import tv.own.owntv.core.sports.WatchOption
import tv.own.owntv.core.sports.WatchReader
import tv.own.owntv.core.sports.WatchTier
import tv.own.owntv.core.sports.model.Match

/**
 * Watch resolution for a match: scans the active profile's live channels into
 * event/likely buckets, adds the reader's guide-tier options, ranks them and
 * maps each hit to its category name. Runs on the IO dispatcher.
 */
class PanelSportsResolver(
    private val settings: SettingsRepository,
    private val sources: SourceDao,
    private val channels: ChannelDao,
    private val categories: CategoryDao,
    private val profiles: ProfileDao,
    private val custom: CustomizationStore,
    private val reader: WatchReader,
) {
    /** Ranked watch rows for [match], strongest first. */
    suspend fun find(match: Match): List<PanelWatchRow> = withContext(Dispatchers.IO) {
        // The profileId from this single scope snapshot keys both the customizations and the
        // kids-profile check below.
        val scope = activeProfileSources(settings, sources).first()
        val liveSourceIds = scope.liveSourceIds
        val customizations = custom.observe(scope.profileId, MediaType.LIVE).first()
        val liveCategories = categories.observe(liveSourceIds, MediaType.LIVE).first()
        // The hidden set merges the classifier's choices with manual hides. A profile missing from
        // the database counts as non-kids.
        val hiddenCategories = AdultCategoryClassifier.hiddenCategoryIds(
            all = liveCategories,
            manuallyHidden = customizations.hiddenCategories,
            isKidsProfile = profiles.getById(scope.profileId)?.isKids == true,
        )
        // The keys are built once and reused for every channel of every source.
        val keys = WatchMatcher.Keys(match)
        val eventBucket = ArrayList<ChannelEntity>()
        val likelyBucket = ArrayList<ChannelEntity>()
        for (sourceId in liveSourceIds) {
            // Keyset paging through the source's channels by (sortOrder, id).
            var lastSortOrder = Int.MIN_VALUE
            // Both cursors start at their type minimums, so the first page begins at the lowest
            // possible key.
            var lastId = Long.MIN_VALUE
            while (true) {
                // Lets cancellation stop a long scan between pages.
                ensureActive()
                val chunk = channels.channelsAfterSource(sourceId, lastSortOrder, lastId, 1000)
                if (chunk.isEmpty()) break
                for (channel in chunk) {
                    // Skips channels in hidden categories, channels hidden individually by their
                    // customize key, and separator-named entries.
                    if (channel.categoryId in hiddenCategories ||
                        customizations.hiddenItems.containsKey(CustomizeKeys.channel(channel)) ||
                        WatchMatcher.isSeparator(channel.name)
                    ) continue
                    // The event test runs first, so a channel matching both tests lands only in
                    // the event list.
                    when {
                        WatchMatcher.isEventChannel(keys, channel.name) -> eventBucket.add(channel)
                        WatchMatcher.isLikely(keys, channel.name) -> likelyBucket.add(channel)
                    }
                }
                // The next page resumes after the last row of this chunk.
                lastSortOrder = chunk.last().sortOrder
                lastId = chunk.last().id
                // A page shorter than 1000 ends the source. A source with exactly 1000 channels
                // costs one extra empty query.
                if (chunk.size < 1000) break
            }
        }

        // A missing entry for match.key gives an empty list. Only GUIDE-tier options are kept.
        val guideResults = reader.watchFor(listOf(match))[match.key].orEmpty()
            .filter { it.tier == WatchTier.GUIDE }
        // A channel whose categoryId has no entry here gets a null categoryName.
        val categoryNames = liveCategories.associate { it.id to it.name }

        WatchMatcher.rank(guideResults, eventBucket, likelyBucket, emptyList(), null).map { result ->
            PanelWatchRow(result, categoryNames[result.channel.categoryId])
        }
    }
}

/** One ranked watch row of the panel: the option and the name of its channel's category. */
data class PanelWatchRow(val option: WatchOption, val categoryName: String?)
