package tv.own.owntv.core.sports

import android.util.Log
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.first
import tv.own.owntv.core.content.AdultCategoryClassifier
import tv.own.owntv.core.customize.CustomizationStore
import tv.own.owntv.core.customize.CustomizeKeys
import tv.own.owntv.core.customize.SectionCustomizations
import tv.own.owntv.core.database.dao.CategoryDao
import tv.own.owntv.core.database.dao.ChannelDao
import tv.own.owntv.core.database.dao.EpgDao
import tv.own.owntv.core.database.dao.ProfileDao
import tv.own.owntv.core.database.dao.SourceDao
import tv.own.owntv.core.database.entity.ChannelEntity
import tv.own.owntv.core.database.entity.EpgProgrammeLite
import tv.own.owntv.core.live.epgKeyOf
import tv.own.owntv.core.model.MediaType
import tv.own.owntv.core.repository.activeProfileSources
import tv.own.owntv.core.settings.SettingsRepository

/**
 * [WatchData] over the local Room DB, scoped to the ACTIVE profile's Live sources and hiding
 * the channels and categories hidden for that profile (custom hidden channels / categories plus
 * the categories [AdultCategoryClassifier] drops). The hidden category set is resolved once per
 * call, not per filtered row.
 */
class RoomWatchData(
    private val epgDao: EpgDao,
    private val channelDao: ChannelDao,
    private val categoryDao: CategoryDao,
    private val sourceDao: SourceDao,
    private val profileDao: ProfileDao,
    private val customize: CustomizationStore,
    private val settings: SettingsRepository,
) : WatchData {

    private class Scope(
        val sourceIds: List<Long>,
        val visible: (ChannelEntity) -> Boolean,
        val cust: SectionCustomizations,
    )

    private suspend fun scope(): Scope {
        val sc = activeProfileSources(settings, sourceDao).first()
        val cust = customize.observe(sc.profileId, MediaType.LIVE).first()
        val ids = sc.liveSourceIds
        val profile = profileDao.getById(sc.profileId)
        /**
         * A missing profile counts as not kids.
         */
        val isKids = profile?.isKids == true
        // Hidden category ids come from the classifier; only looked up when something can be hidden.
        val hiddenCats = if (cust.hiddenCategories.isEmpty() && !isKids || ids.isEmpty()) {
            // && binds tighter than ||, so the classifier is skipped when there are no Live
            // sources, or when nothing is custom-hidden and the profile is not a kids profile.
            emptySet()
        } else {
            AdultCategoryClassifier.hiddenCategoryIds(
                categoryDao.observe(ids, MediaType.LIVE).first(), cust.hiddenCategories, isKids,
            )
        }

        return Scope(ids, { ch ->
            val key = CustomizeKeys.channel(ch)
            // A channel with no category can be hidden only by its own customize key, never by a
            // hidden category.
            key !in cust.hiddenItems && (ch.categoryId == null || ch.categoryId !in hiddenCats)
        }, cust)
    }

    // Cheap signal that the live pool can have changed: the active profile, which Live sources
    // re-synced, the newest programme row and the EPG-relevant customization hashes.
    override suspend fun fingerprint(): String = withContext(Dispatchers.IO) {
        val sc = activeProfileSources(settings, sourceDao).first()
        val cust = customize.observe(sc.profileId, MediaType.LIVE).first()
        // hiddenItems contributes only its key set, so changing a hidden entry's value alone
        // leaves the fingerprint unchanged.
        listOf(
            sc.profileId,
            sc.sources.filter { it.syncLive }.joinToString(",") { "${it.id}@${it.lastSyncAt}" },
            epgDao.newestProgrammeId(),
            cust.epgMatches.hashCode(),
            cust.hiddenItems.keys.hashCode(),
            cust.hiddenCategories.hashCode(),
        ).joinToString("|")
    }

    override suspend fun programmes(from: Long, to: Long, minStop: Long): List<EpgProgrammeLite> =
        withContext(Dispatchers.IO) { epgDao.sportsProgrammes(from, to, minStop, MAX_PROGRAMMES) }

    override suspend fun descriptions(ids: List<Long>): Map<Long, String> = withContext(Dispatchers.IO) {
        // Rows without a description are left out, so a missing id means no description rather
        // than a null entry.
        epgDao.programmeDescriptions(ids).mapNotNull { r -> r.description?.let { r.id to it } }.toMap()
    }

    /**
     * Each key's list is ordered by its source's position in the profile's Live source list, then
     * by sortOrder. A channel whose resolved guide key was not requested is dropped.
     */
    override suspend fun channelsForGuideKeys(epgKeys: Set<String>): Map<String, List<ChannelEntity>> =
        withContext(Dispatchers.IO) {
            // Returns before reading settings or the DB when nothing is asked for.
            if (epgKeys.isEmpty()) return@withContext emptyMap()
            val s = scope()
            if (s.sourceIds.isEmpty()) return@withContext emptyMap()

            // Channels matched by a manual custom-epgMatch (to guide keys the user points at): resolve
            // by their stored remote id / name tail.
            val matchedTails = s.cust.epgMatches
                .filterValues { it.trim().lowercase(Locale.ROOT) in epgKeys }
                .keys.map { CustomizeKeys.tailOf(it) }.filter { it.isNotEmpty() }.distinct()

            // Batch both lookups in KEY_CHUNK-key chunks to stay under SQLite's bound-variable limit.
            val byEpg = epgKeys.toList().chunked(KEY_CHUNK).flatMap { channelDao.byEpgKeys(s.sourceIds, it) }
            val byTail = matchedTails.chunked(KEY_CHUNK).flatMap { channelDao.byRemoteIdsOrNames(s.sourceIds, it) }
            // Group the visible channels by the requested guide key they resolve to.
            (byEpg + byTail).distinctBy { it.id }
                .filter { s.visible(it) }
                .sortedWith(compareBy({ s.sourceIds.indexOf(it.sourceId) }, { it.sortOrder }))
                .mapNotNull { ch -> val k = epgKeyOf(ch, s.cust)?.takeIf { it in epgKeys } ?: return@mapNotNull null; k to ch }
                .groupBy({ it.first }, { it.second })
        }

    /**
     * Each word becomes an FTS prefix term joined with OR, e.g. ["sky", "sport"] gives "sky* OR
     * sport*". An empty list gives a blank query and an empty result.
     */
    override suspend fun channelsNamingAny(words: List<String>): List<ChannelEntity> =
        search(words.joinToString(" OR ") { "$it*" })

    /**
     * Space-separated terms are ANDed by FTS, e.g. ["sky", "sport"] gives "sky* sport*", so every
     * word must prefix-match.
     */
    override suspend fun channelsNamingAll(words: List<String>): List<ChannelEntity> =
        search(words.joinToString(" ") { "$it*" })

    private suspend fun search(fts: String): List<ChannelEntity> = withContext(Dispatchers.IO) {
        if (fts.isBlank()) return@withContext emptyList<ChannelEntity>()
        val s = scope()
        if (s.sourceIds.isEmpty()) return@withContext emptyList<ChannelEntity>()
        // A failing FTS query is logged and yields an empty list instead of throwing to the
        // caller.
        val rows = runCatching {
            channelDao.searchListDetailedFts(fts, s.sourceIds, MAX_CHANNELS)
        }.getOrElse {
            Log.w("OwnTV-Sports", "channel search failed: ${it.message}"); emptyList()
        }.map { it.channel }
        // Re-apply the hidden/adult filter (and a stable order) on top of whatever the FTS query
        // returned, so searching never resurfaces channels the user hid.
        rows.filter { s.visible(it) }
            .sortedWith(compareBy({ s.sourceIds.indexOf(it.sourceId) }, { it.sortOrder }))
    }

    private companion object {
        // Upper bound on programme rows read per query.
        const val MAX_PROGRAMMES = 30_000
        // Caps the name-search result set before the visibility filter.
        const val MAX_CHANNELS = 300
        // Chunk size for the keyed IN lookups.
        const val KEY_CHUNK = 400
    }
}
