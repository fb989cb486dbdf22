/*
 * Each search returns empty at once for a blank query or no sources, runs its DAO query, then
 * drops what the active profile hides. hidden reads the profile's customizations, its Kids flag
 * and the categories of the media type, taking the current value of each flow. channels turns the
 * query into an FTS prefix match. programmes uses an escaped LIKE pattern over the coming week and
 * joins titles to visible channels by guide key. movies and series pass the trimmed query straight
 * on.
 */
package tv.own.owntv.core.content

import kotlinx.coroutines.flow.first
import tv.own.owntv.core.customize.CustomizationStore
import tv.own.owntv.core.customize.CustomizeKeys
import tv.own.owntv.core.customize.SectionCustomizations
import tv.own.owntv.core.database.dao.CategoryDao
import tv.own.owntv.core.database.dao.ChannelDao
import tv.own.owntv.core.database.dao.ChannelSearchResult
import tv.own.owntv.core.database.dao.EpgDao
import tv.own.owntv.core.database.dao.MovieDao
import tv.own.owntv.core.database.dao.ProfileDao
import tv.own.owntv.core.database.dao.SeriesDao
import tv.own.owntv.core.database.entity.MovieEntity
import tv.own.owntv.core.database.entity.SeriesEntity
import tv.own.owntv.core.model.MediaType
import tv.own.owntv.core.settings.SettingsRepository

/**
 * What the global search finds for the active profile in the given playlists: channels, guide
 * programmes still to come, movies and series, leaving out what the profile hides (hidden items,
 * hidden categories, and adult categories on a Kids profile).
 */
class SearchReader(
    private val channelDao: ChannelDao,
    private val categoryDao: CategoryDao,
    private val movieDao: MovieDao,
    private val seriesDao: SeriesDao,
    private val profileDao: ProfileDao,
    private val customizationStore: CustomizationStore,
    private val epgDao: EpgDao,
    private val settingsRepository: SettingsRepository,
) {
    /**
     * The profile's customizations together with the category ids that are hidden for the media
     * type.
     */
    private class Hidden(val cust: SectionCustomizations, val categoryIds: Set<Long>)

    /**
     * An unknown profile counts as not Kids, so only the hidden list applies.
     */
    private suspend fun hidden(type: MediaType, sourceIds: List<Long>): Hidden {
        val profileId = settingsRepository.activeProfileIdNow()
        val cust = customizationStore.observe(profileId, type).first()
        val kids = profileDao.getById(profileId)?.isKids == true
        val cats = categoryDao.observe(sourceIds, type).first()
        return Hidden(cust, AdultCategoryClassifier.hiddenCategoryIds(cats, cust.hiddenCategories, kids))
    }

    /**
     * A row with no category can be hidden only through its own key.
     */
    private fun Hidden.hides(key: String, categoryId: Long?) =
        cust.hiddenItems.containsKey(key) || (categoryId != null && categoryId in categoryIds)

    suspend fun channels(query: String, sourceIds: List<Long>, limit: Int): List<ChannelSearchResult> {
        // Each word matches as a prefix, in the FTS4 form ("sp*" in quotes): "sky sp" finds "Sky Sports".
        val match = query.split(Regex("\\s+")).map { it.replace(Regex("[\"*^():-]"), "") }
            .filter { it.isNotEmpty() }.joinToString(" ") { "\"$it*\"" }
        // A query made only of stripped characters, such as "*:", gives an empty match and no
        // query.
        if (match.isEmpty() || sourceIds.isEmpty()) return emptyList()
        val h = hidden(MediaType.LIVE, sourceIds)
        return channelDao.searchListDetailedFts(match, sourceIds, limit)
            .filterNot { h.hides(CustomizeKeys.channel(it.channel), it.channel.categoryId) }
    }

    /** Programmes from now to a week ahead whose title contains [query], each with every visible channel that shows it. */
    suspend fun programmes(query: String, sourceIds: List<Long>, limit: Int, nowMs: Long = System.currentTimeMillis()): List<ProgrammeSearchResult> {
        val text = query.trim()
        if (text.isEmpty() || sourceIds.isEmpty()) return emptyList()
        // The backslash is doubled first, so the escapes added after it are not doubled again:
        // 50%_off becomes %50\%\_off%.
        val like = "%" + text.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_") + "%"
        // The limit caps the programmes here and the pairs again below.
        val programmes = epgDao.searchTitles(like, nowMs, nowMs + WEEK_MS, limit)
        if (programmes.isEmpty()) return emptyList()
        // Visibility is read only once some programme has matched.
        val h = hidden(MediaType.LIVE, sourceIds)
        // Groups the visible channels by guide key, so one programme expands to every visible
        // channel that shares its key.
        val channels = channelDao.byEpgKeys(sourceIds, programmes.map { it.epgChannelId }.distinct())
            .filterNot { h.hides(CustomizeKeys.channel(it), it.categoryId) }
            .groupBy { it.epgChannelId }
        // A programme whose channels are all hidden drops out; take caps the pairs, so programmes
        // on several channels can push later ones off the list.
        return programmes.flatMap { p -> channels[p.epgChannelId].orEmpty().map { ProgrammeSearchResult(p, it) } }
            .take(limit)
    }

    suspend fun movies(query: String, sourceIds: List<Long>, limit: Int): List<MovieEntity> {
        // isBlank also rejects a query of only spaces.
        if (query.isBlank() || sourceIds.isEmpty()) return emptyList()
        val h = hidden(MediaType.MOVIE, sourceIds)
        return movieDao.searchList(query.trim(), sourceIds, limit).filterNot { h.hides(CustomizeKeys.movie(it), it.categoryId) }
    }

    suspend fun series(query: String, sourceIds: List<Long>, limit: Int): List<SeriesEntity> {
        if (query.isBlank() || sourceIds.isEmpty()) return emptyList()
        val h = hidden(MediaType.SERIES, sourceIds)
        return seriesDao.searchList(query.trim(), sourceIds, limit).filterNot { h.hides(CustomizeKeys.series(it), it.categoryId) }
    }

    private companion object {
        /**
         * 7 × 24 × 60 × 60 × 1000 = 604,800,000 ms.
         */
        const val WEEK_MS = 7L * 24 * 60 * 60 * 1000
    }
}
