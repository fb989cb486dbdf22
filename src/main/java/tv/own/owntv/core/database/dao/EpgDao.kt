package tv.own.owntv.core.database.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow
import tv.own.owntv.core.database.entity.EpgChannelEntity
import tv.own.owntv.core.database.entity.EpgChannelIcon
import tv.own.owntv.core.database.entity.EpgChannelName
import tv.own.owntv.core.database.entity.EpgHashProjection
import tv.own.owntv.core.database.entity.EpgProgrammeEntity
import tv.own.owntv.core.database.entity.EpgProgrammeLite
import tv.own.owntv.core.database.entity.EpgProgrammeText

/**
 * Room implements these queries. The Flow-returning ones re-emit whenever the tables they read
 * change; the rest are one-shot suspend calls.
 */
@Dao
interface EpgDao {
    /**
     * REPLACE deletes any row that conflicts on a key and inserts the new one in its place. The
     * adapter sends id 0 as NULL, so such rows get a fresh id.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE, entity = EpgChannelEntity::class)
    suspend fun upsertChannels(channels: List<EpgChannelEntity>)

    /**
     * Same REPLACE rule as for channels: a conflicting programme row is deleted and reinserted,
     * not updated in place.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE, entity = EpgProgrammeEntity::class)
    suspend fun upsertProgrammes(programmes: List<EpgProgrammeEntity>)

    /** Content hashes already stored for one channel of a source. */
    @Query("SELECT id, epgChannelId, startMs, contentHash FROM epg_programmes WHERE sourceId = :sourceId AND epgChannelId = :epgChannelId")
    suspend fun epgHashesForChannel(sourceId: Long, epgChannelId: String): List<EpgHashProjection>

    /** Whole days between a channel's earliest programme start and its latest stop. */
    @Query("SELECT CAST((MAX(stopMs) - MIN(startMs)) / 86400000 AS INTEGER) FROM epg_programmes WHERE epgChannelId = :epgChannelId")
    suspend fun coverageDays(epgChannelId: String): Int?

    /** All channel ids that have programmes in a source. */
    @Query("SELECT DISTINCT epgChannelId FROM epg_programmes WHERE sourceId = :sourceId")
    suspend fun epgChannelIdsForSource(sourceId: Long): List<String>

    /** Delete a specific programme set by id. */
    @Query("DELETE FROM epg_programmes WHERE id IN (:ids)")
    suspend fun deleteProgrammesByIds(ids: List<Long>)

    /** Delete the programmes of the given channels of one source. */
    @Query("DELETE FROM epg_programmes WHERE sourceId = :sourceId AND epgChannelId IN (:epgChannelIds)")
    suspend fun deleteProgrammesForChannels(sourceId: Long, epgChannelIds: List<String>)

    /** Delete the given channels of one source. */
    @Query("DELETE FROM epg_channels WHERE sourceId = :sourceId AND epgChannelId IN (:epgChannelIds)")
    suspend fun deleteChannelsByEpgIds(sourceId: Long, epgChannelIds: List<String>)

    /** Clear the programme rows of [epgChannelId] in exactly these [sourceIds]. */
    @Query("DELETE FROM epg_programmes WHERE epgChannelId = :epgChannelId AND sourceId IN (:sourceIds)")
    suspend fun clearChannelForSources(epgChannelId: String, sourceIds: List<Long>)

    /**
     * Removes only programme rows; the source's channel rows stay until clearChannelsForSource
     * runs.
     */
    @Query("DELETE FROM epg_programmes WHERE sourceId = :sourceId")
    suspend fun clearSource(sourceId: Long)

    /**
     * Removes only channel rows; the source's programmes are left in epg_programmes.
     */
    @Query("DELETE FROM epg_channels WHERE sourceId = :sourceId")
    suspend fun clearChannelsForSource(sourceId: Long)

    /**
     * Re-emits the count each time epg_programmes changes, not just when this source's rows
     * change.
     */
    @Query("SELECT COUNT(*) FROM epg_programmes WHERE sourceId = :sourceId")
    fun countForSource(sourceId: Long): Flow<Int>

    @Query("SELECT COUNT(*) FROM epg_programmes WHERE sourceId IN (:sourceIds)")
    suspend fun countForSources(sourceIds: List<Long>): Int

    /** How many distinct channels of these sources have programmes. */
    @Query("SELECT COUNT(DISTINCT epgChannelId) FROM epg_programmes WHERE sourceId IN (:sourceIds)")
    suspend fun countGuideChannels(sourceIds: List<Long>): Int

    /** The channels of these sources that have programmes, trimmed and lower-cased as channels match them. */
    @Query("SELECT DISTINCT lower(trim(epgChannelId)) FROM epg_programmes WHERE sourceId IN (:sourceIds)")
    suspend fun guideChannelIds(sourceIds: List<Long>): List<String>

    /**
     * `stopMs > :now` rather than `startMs > :now`, so the programme airing at :now is the first
     * row.
     */
    @Query("""
        SELECT * FROM epg_programmes
        WHERE epgChannelId = :epgChannelId AND stopMs > :now
        ORDER BY startMs LIMIT :limit
    """)
    /**
     * :now is fixed when the call is made, so later emissions still filter against that original
     * time.
     */
    fun upcoming(epgChannelId: String, now: Long, limit: Int): Flow<List<EpgProgrammeEntity>>

    /** The programme airing now on one channel. */
    @Query("""
        SELECT * FROM epg_programmes
        WHERE epgChannelId = :epgChannelId AND startMs <= :now AND stopMs > :now
        ORDER BY startMs LIMIT 1
    """)
    /**
     * No source filter: if several sources list overlapping programmes for the channel, the
     * earliest start wins.
     */
    suspend fun nowPlaying(epgChannelId: String, now: Long): EpgProgrammeEntity?

    /** The programme on a channel that ended most recently before [now]. */
    @Query("""
        SELECT * FROM epg_programmes
        WHERE epgChannelId = :epgChannelId AND stopMs <= :now
        ORDER BY stopMs DESC LIMIT 1
    """)
    /**
     * Uses `stopMs <= :now` where nowPlaying uses `stopMs > :now`, so a programme ending exactly
     * at :now counts as previous, never as playing.
     */
    suspend fun previousProgramme(epgChannelId: String, now: Long): EpgProgrammeEntity?

    @Query("SELECT * FROM epg_programmes WHERE id = :programmeId")
    suspend fun programmeById(programmeId: Long): EpgProgrammeEntity?

    /** How many programmes are upcoming for a channel. */
    @Query("SELECT COUNT(*) FROM epg_programmes WHERE epgChannelId = :epgChannelId AND stopMs > :now")
    suspend fun countUpcomingForChannel(epgChannelId: String, now: Long): Int

    /**
     * The selected columns must match the fields of EpgProgrammeLite. SQLite LIKE ignores ASCII
     * case, so " VS " also matches.
     */
    @Query("""
        SELECT id, epgChannelId, title, description, categories, episode, rating, startMs, stopMs, lengthMin, year
        FROM epg_programmes
        WHERE stopMs > :from AND startMs < :to AND stopMs >= :minStop AND title LIKE '% vs %'
        ORDER BY startMs LIMIT :limit
    """)
    /**
     * Keeps programmes overlapping [from, to) whose stop is also at or after minStop. With
     * from=10:00 and minStop=10:15, a 9:00–10:10 match is dropped.
     */
    suspend fun sportsProgrammes(from: Long, to: Long, minStop: Long, limit: Int): List<EpgProgrammeLite>

    /** Highest programme row id. */
    @Query("SELECT MAX(id) FROM epg_programmes")
    suspend fun newestProgrammeId(): Long?

    /** Programmes for a channel in a window. */
    @Query("""
        SELECT * FROM epg_programmes
        WHERE epgChannelId = :epgKey AND stopMs > :from AND startMs < :to
        ORDER BY startMs
    """)
    /**
     * This is an overlap test, not a containment test. With from=10:00, a 9:30–10:30 programme is
     * included, but one ending exactly at 10:00 is not.
     */
    suspend fun programmesForChannel(epgKey: String, from: Long, to: Long): List<EpgProgrammeEntity>

    /** Same as [programmesForChannel] minus the description. */
    @Query("""
        SELECT id, sourceId, epgChannelId, startMs, stopMs, title, NULL AS description, contentHash, categories, year, rating, lengthMin, episode
        FROM epg_programmes
        WHERE epgChannelId = :epgKey AND stopMs > :from AND startMs < :to
        ORDER BY startMs
    """)
    /**
     * `NULL AS description` keeps the full entity column set so Room can still map rows, while
     * description always comes back null.
     */
    suspend fun programmeSummariesForChannel(epgKey: String, from: Long, to: Long): List<EpgProgrammeEntity>

    /** Batch summaries for a set of channels (description omitted). */
    @Query("""
        SELECT id, sourceId, epgChannelId, startMs, stopMs, title, NULL AS description, contentHash, categories, year, rating, lengthMin, episode
        FROM epg_programmes
        WHERE epgChannelId IN (:epgKeys) AND stopMs > :from AND startMs < :to
        ORDER BY epgChannelId, startMs
    """)
    /**
     * Ordered by channel first, so each channel's programmes arrive contiguous and in start order.
     */
    suspend fun programmeSummariesForChannels(epgKeys: List<String>, from: Long, to: Long): List<EpgProgrammeEntity>

    /** Up to [limit] channel ids that have programme rows. */
    @Query("SELECT DISTINCT epgChannelId FROM epg_programmes LIMIT :limit")
    suspend fun guideProgrammeChannelIds(limit: Int): List<String>

    /** Up to [limit] channel display names. */
    @Query("SELECT epgChannelId, displayName FROM epg_channels LIMIT :limit")
    suspend fun guideChannelNames(limit: Int): List<EpgChannelName>

    /** One programme's description. */
    @Query("SELECT COALESCE(description,'') FROM epg_programmes WHERE id = :programmeId")
    suspend fun programmeDescription(programmeId: Long): String?

    /** (programme id, description) by explicit ids. */
    @Query("SELECT id, description FROM epg_programmes WHERE id IN (:ids)")
    suspend fun programmeDescriptions(ids: List<Long>): List<EpgProgrammeText>

    /** Programmes whose title matches [query] (case-insensitive) and that air in [from, to), soonest first. */
    @Query("""
        SELECT * FROM epg_programmes
        WHERE LOWER(title) LIKE LOWER(:query) ESCAPE '\' AND stopMs > :from AND startMs < :to
        ORDER BY startMs LIMIT :limit
    """)
    /**
     * The caller supplies the % and _ wildcards and must escape literal ones with a backslash.
     * LOWER on both sides makes the match case-insensitive beyond ASCII.
     */
    suspend fun searchTitles(query: String, from: Long, to: Long, limit: Int): List<EpgProgrammeEntity>

    /** Sources whose channels among [epgChannelIds] carry an icon. */
    @Query("SELECT DISTINCT sourceId FROM epg_channels WHERE epgChannelId IN (:epgChannelIds) AND iconUrl IS NOT NULL")
    suspend fun sourcesWithIconsFor(epgChannelIds: List<String>): List<Long>

    /** Channel icons of the given sources. */
    @Query("SELECT sourceId, epgChannelId, iconUrl FROM epg_channels WHERE sourceId IN (:sourceIds) AND iconUrl IS NOT NULL")
    fun observeChannelIcons(sourceIds: List<Long>): Flow<List<EpgChannelIcon>>

    /**
     * Applies to all sources. A programme stopping exactly at :before is kept.
     */
    @Query("DELETE FROM epg_programmes WHERE stopMs < :before")
    suspend fun prune(before: Long)
    /** Delete future programmes whose start is beyond [after]. */
    @Query("DELETE FROM epg_programmes WHERE startMs > :after")
    suspend fun pruneFuture(after: Long)
    /**
     * Cap one source's programmes to a window: drop its past programmes
     * (`stopMs < :from`) and its beyond-horizon ones (`startMs > :to`).
     */
    @Query("DELETE FROM epg_programmes WHERE sourceId = :sourceId AND (stopMs < :from OR startMs > :to)")
    suspend fun pruneOutsideWindow(sourceId: Long, from: Long, to: Long)
}
