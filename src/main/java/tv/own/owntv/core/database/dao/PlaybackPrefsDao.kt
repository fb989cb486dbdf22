/*
 * Stores per-profile, per-content playback preferences in the playback_prefs table, one row per
 * profileId and contentKey. The single-field setters read the current row, copy in the new value
 * with a new updatedAt, and upsert it. They create no row when none exists and the value is null.
 * Bulk clears null one column across every row, then delete rows whose five preference columns are
 * all null. Migration helpers list rows with an audio delay and fill negative sourceIds from the
 * key prefix.
 */
package tv.own.owntv.core.database.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Upsert
import kotlinx.coroutines.flow.Flow
import tv.own.owntv.core.database.entity.PlaybackPrefsEntity
import tv.own.owntv.core.player.sourceIdOfPinKey

@Dao
interface PlaybackPrefsDao {
    @Query("SELECT * FROM playback_prefs WHERE profileId = :profileId AND contentKey = :contentKey")
    suspend fun get(profileId: Long, contentKey: String): PlaybackPrefsEntity?

    @Query("SELECT * FROM playback_prefs")
    suspend fun getAllOnce(): List<PlaybackPrefsEntity>

    @Query("UPDATE playback_prefs SET audioDelay = NULL")
    suspend fun clearAudioDelayColumn()

    @Upsert
    suspend fun upsert(row: PlaybackPrefsEntity)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(rows: List<PlaybackPrefsEntity>)

    /**
     * Room re-emits this count whenever the table changes, so observers see clears and setter
     * writes.
     */
    @Query("SELECT COUNT(*) FROM playback_prefs WHERE volumeBoost IS NOT NULL")
    fun observeVolumeCount(): Flow<Int>

    @Query("UPDATE playback_prefs SET volumeBoost = NULL")
    suspend fun clearVolumeColumn()

    @Query("UPDATE playback_prefs SET zoomMode = NULL")
    suspend fun clearZoomColumn()

    @Query("SELECT COUNT(*) FROM playback_prefs WHERE zoomMode IS NOT NULL")
    fun observeZoomCount(): Flow<Int>

    /**
     * Rows whose sourceId is still negative are not matched here until fillSourceIds has run.
     */
    @Query("DELETE FROM playback_prefs WHERE sourceId = :sourceId")
    suspend fun deleteBySource(sourceId: Long)

    @Query(
        "DELETE FROM playback_prefs WHERE zoomMode IS NULL AND volumeBoost IS NULL AND audioLang IS NULL " +
            "AND subtitleLang IS NULL AND audioDelay IS NULL",
    )
    /**
     * A row is kept if any one of zoomMode, volumeBoost, audioLang, subtitleLang or audioDelay is
     * set.
     */
    suspend fun dropEmptyRows()

    @Query("SELECT * FROM playback_prefs WHERE audioDelay IS NOT NULL")
    suspend fun legacyAudioDelays(): List<PlaybackPrefsEntity>

    /** Rows without a source take it from their key (`sourceId:mediaType:ref`). */
    @Query(
        "UPDATE playback_prefs SET sourceId = CAST(substr(contentKey, 1, instr(contentKey, ':') - 1) AS INTEGER) " +
            "WHERE sourceId < 0 AND instr(contentKey, ':') > 1",
    )
    /**
     * Example: key "12:movie:abc" has its first ':' at position 3, so substr takes "12" and
     * sourceId becomes 12. A key beginning with ':' or lacking one is skipped.
     */
    suspend fun fillSourceIds()

    // ─── setZoom / setVolume ────────────────────────────────────────────────────
    suspend fun setZoom(profileId: Long, contentKey: String, zoomMode: String?) {
        val current = get(profileId, contentKey)
        // Clearing a value that was never stored is a no-op. Setting null on an existing row keeps
        // the row, even if every field is now null.
        if (current == null && zoomMode == null) return
        upsert(
            current?.copy(zoomMode = zoomMode, updatedAt = System.currentTimeMillis())
                ?: fresh(profileId, contentKey).copy(zoomMode = zoomMode),
        )
    }

    suspend fun setVolume(profileId: Long, contentKey: String, volumeBoost: Int?) {
        val current = get(profileId, contentKey)
        if (current == null && volumeBoost == null) return
        upsert(
            current?.copy(volumeBoost = volumeBoost, updatedAt = System.currentTimeMillis())
                ?: fresh(profileId, contentKey).copy(volumeBoost = volumeBoost),
        )
    }

    suspend fun setAudioLang(profileId: Long, contentKey: String, audioLang: String?) {
        val current = get(profileId, contentKey)
        if (current == null && audioLang == null) return
        upsert(
            current?.copy(audioLang = audioLang, updatedAt = System.currentTimeMillis())
                ?: fresh(profileId, contentKey).copy(audioLang = audioLang),
        )
    }

    suspend fun setSubtitleLang(profileId: Long, contentKey: String, subtitleLang: String?) {
        val current = get(profileId, contentKey)
        if (current == null && subtitleLang == null) return
        upsert(
            current?.copy(subtitleLang = subtitleLang, updatedAt = System.currentTimeMillis())
                ?: fresh(profileId, contentKey).copy(subtitleLang = subtitleLang),
        )
    }

    /** New row with source derived straight from the key. */
    private fun fresh(profileId: Long, contentKey: String) = PlaybackPrefsEntity(
        profileId = profileId, contentKey = contentKey,
        sourceId = sourceIdOfPinKey(contentKey),
    )

    /** Bulk clears: null the column, then drop rows left without any preference. */
    suspend fun clearZoom() {
        // The column must be nulled before dropEmptyRows, or rows holding only a zoom would
        // survive.
        clearZoomColumn()
        dropEmptyRows()
    }

    suspend fun clearVolume() {
        clearVolumeColumn()
        dropEmptyRows()
    }
}
