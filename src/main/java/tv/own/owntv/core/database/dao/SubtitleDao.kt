/*
 * Room data access for subtitle state across four tables: saved choices per profile and content in
 * playback_subtitle_prefs, timing offsets per subtitle in subtitle_timing_offsets, subtitle_links
 * rows that tie content to a subtitle, and subtitle_cache rows for stored files. A selection
 * points to a link through subtitleLinkId, and a link points to a cache row through
 * subtitleCacheId, so the join queries walk selection to link to cache. The delete and count
 * queries let a caller drop one profile's links and selections for a cache row and then check
 * whether any links still refer to it before deleting the row. The queries ending in Once read
 * whole tables in one go.
 */
package tv.own.owntv.core.database.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Upsert
import tv.own.owntv.core.database.entity.SubtitleCacheEntity
import tv.own.owntv.core.database.entity.SubtitleLinkEntity
import tv.own.owntv.core.database.entity.SubtitleSelectionEntity
import tv.own.owntv.core.database.entity.SubtitleTimingEntity

@Dao
interface SubtitleDao {
    @Query(
        """
        SELECT selectedSubtitleKey, subtitleDelayMs, isSubtitleDisabled
        FROM playback_subtitle_prefs
        WHERE profileId = :profileId AND contentKey = :contentKey
        """,
    )
    /**
     * Returns null when the profile has no saved prefs for this content; only these three columns
     * are read into SubtitleSelection.
     */
    suspend fun selection(profileId: Long, contentKey: String): SubtitleSelection?

    @Query("SELECT offsetMs FROM subtitle_timing_offsets WHERE profileId = :profileId AND contentKey = :contentKey AND subtitleKey = :subtitleKey")
    suspend fun timingOffset(profileId: Long, contentKey: String, subtitleKey: String): Int?

    @Upsert
    suspend fun upsertSelection(selection: SubtitleSelectionEntity)

    /**
     * Upsert updates the row when the entity's primary key already exists and inserts it
     * otherwise.
     */
    @Upsert
    suspend fun upsertTiming(timing: SubtitleTimingEntity)

    /**
     * Clears only this profile's selections whose link belongs to the given cache row; other
     * profiles' selections are left in place.
     */
    @Query("DELETE FROM playback_subtitle_prefs WHERE profileId = :profileId AND subtitleLinkId IN (SELECT id FROM subtitle_links WHERE subtitleCacheId = :cacheId)")
    suspend fun clearSelectionsForCache(profileId: Long, cacheId: Long)

    @Query("SELECT * FROM subtitle_cache WHERE id = :id")
    suspend fun cacheById(id: Long): SubtitleCacheEntity?

    @Query("SELECT * FROM subtitle_cache WHERE openSubtitlesFileId = :fileId LIMIT 1")
    suspend fun findByOpenSubFileId(fileId: Long): SubtitleCacheEntity?

    @Query("SELECT * FROM subtitle_cache WHERE localFile LIKE :fileName ESCAPE '\\' ORDER BY lastUsedEpochMs DESC LIMIT 1")
    suspend fun findLocalByFileName(fileName: String): SubtitleCacheEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertCache(entry: SubtitleCacheEntity): Long

    /**
     * Narrower than deleteLinksForProfile: this profile's links of other media types to the same
     * cache row survive.
     */
    @Query("DELETE FROM subtitle_links WHERE profileId = :profileId AND subtitleCacheId = :cacheId AND mediaType = :mediaType")
    suspend fun deleteLinksForProfileAndType(
        profileId: Long,
        cacheId: Long,
        mediaType: String,
    )

    @Query("DELETE FROM subtitle_links WHERE profileId = :profileId AND subtitleCacheId = :cacheId")
    suspend fun deleteLinksForProfile(
        profileId: Long,
        cacheId: Long,
    )

    /**
     * A result of zero means no other profile has a link to this cache row.
     */
    @Query("SELECT COUNT(*) FROM subtitle_links WHERE subtitleCacheId = :cacheId AND profileId != :profileId")
    suspend fun linkCountForCacheOtherProfiles(
        cacheId: Long,
        profileId: Long,
    ): Int

    @Query("SELECT COUNT(*) FROM subtitle_links WHERE subtitleCacheId = :cacheId AND profileId = :profileId")
    suspend fun linkCountForCache(
        cacheId: Long,
        profileId: Long,
    ): Int

    /**
     * DISTINCT makes a cache row linked from several contents appear only once.
     */
    @Query("SELECT DISTINCT subtitleCacheId FROM subtitle_links WHERE profileId = :profileId AND mediaType = :mediaType")
    suspend fun cacheIdsForType(
        profileId: Long,
        mediaType: String,
    ): List<Long>

    @Query("DELETE FROM subtitle_cache WHERE id = :id")
    suspend fun deleteCache(id: Long)

    @Query(
        """
        SELECT l.id, l.contentKey, l.subtitleKey, l.language, l.languageLabel, l.releaseLabel, l.fileName, l.downloadUrl,
               l.mediaType, l.mediaId, l.providerKey, l.searchQuery, l.isWrongMatch,
               c.id AS subtitleCacheId, c.openSubtitlesFileId, c.localFile
        FROM playback_subtitle_prefs s
        INNER JOIN subtitle_links l ON l.id = s.subtitleLinkId
        LEFT JOIN subtitle_cache c ON c.id = l.subtitleCacheId
        WHERE s.profileId = :profileId AND s.contentKey = :contentKey
        """,
    )
    /**
     * Starts from selections, so only links that a saved selection points at come back; the LEFT
     * JOIN keeps a link whose cache row is missing, with the three cache columns null.
     */
    suspend fun linksForContent(
        profileId: Long,
        contentKey: String,
    ): List<LinkedSubtitle>

    @Query(
        """
        SELECT l.id, l.contentKey, l.subtitleKey, l.language, l.languageLabel, l.releaseLabel, l.fileName, l.downloadUrl,
               l.mediaType, l.mediaId, l.providerKey, l.searchQuery, l.isWrongMatch,
               c.id AS subtitleCacheId, c.openSubtitlesFileId, c.localFile
        FROM subtitle_links l
        INNER JOIN subtitle_cache c ON c.id = l.subtitleCacheId
        WHERE l.profileId = :profileId AND l.mediaType = :mediaType
        ORDER BY l.id DESC
        """,
    )
    /**
     * Unlike linksForContent, the INNER JOIN drops links without a cache row, and rows come
     * highest id first.
     */
    suspend fun linksForType(
        profileId: Long,
        mediaType: String,
    ): List<LinkedSubtitle>

    /**
     * On a key conflict SQLite's REPLACE deletes the old row and inserts this one in its place.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertLink(link: SubtitleLinkEntity)

    /**
     * Updates lastUsedEpochMs, the column findLocalByFileName sorts by, so a touched entry wins
     * among rows with matching file names.
     */
    @Query("UPDATE subtitle_cache SET lastUsedEpochMs = :now WHERE id = :id")
    suspend fun touchCache(
        id: Long,
        now: Long,
    )

    @Query("SELECT * FROM playback_subtitle_prefs")
    suspend fun allSelectionsOnce(): List<SubtitleSelectionEntity>

    @Query("SELECT * FROM subtitle_timing_offsets")
    suspend fun allTimingsOnce(): List<SubtitleTimingEntity>

    @Query("SELECT * FROM subtitle_links")
    suspend fun allLinksOnce(): List<SubtitleLinkEntity>

    @Query("SELECT * FROM subtitle_cache")
    suspend fun allCacheOnce(): List<SubtitleCacheEntity>

}
