package tv.own.owntv.core.database.dao

import kotlinx.coroutines.flow.Flow
import tv.own.owntv.core.database.entity.PlaybackPrefsEntity
import tv.own.owntv.core.player.sourceIdOfPinKey

interface PlaybackPrefsDao {
    suspend fun get(profileId: Long, contentKey: String): PlaybackPrefsEntity?

    suspend fun getAllOnce(): List<PlaybackPrefsEntity>

    suspend fun clearAudioDelayColumn()

    suspend fun upsert(row: PlaybackPrefsEntity)

    suspend fun insertAll(rows: List<PlaybackPrefsEntity>)

    fun observeVolumeCount(): Flow<Int>

    suspend fun clearVolumeColumn()

    suspend fun clearZoomColumn()

    fun observeZoomCount(): Flow<Int>

    suspend fun deleteBySource(sourceId: Long)

    suspend fun dropEmptyRows()

    suspend fun legacyAudioDelays(): List<PlaybackPrefsEntity>

    suspend fun fillSourceIds()

    // ─── setZoom / setVolume ────────────────────────────────────────────────────
    suspend fun setZoom(profileId: Long, contentKey: String, zoomMode: String?) {
        val current = get(profileId, contentKey)
        // With no stored row, clearing is a no-op, so a null value never creates a row that holds
        // no preference.
        if (current == null && zoomMode == null) return
        // Copying the existing row keeps its other preferences and bumps updatedAt. Nulling one
        // field here leaves the row in place even if it is now empty; only the bulk clears call
        // dropEmptyRows.
        upsert(
            current?.copy(zoomMode = zoomMode, updatedAt = System.currentTimeMillis())
                ?: fresh(profileId, contentKey).copy(zoomMode = zoomMode),
        )
    }

    /**
     * Same rule as setZoom, applied to volumeBoost.
     */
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
        sourceId = contentKey.sourceIdOfPinKey(),
    )

    /** Bulk clears: null the column, then drop rows left without any preference. */
    suspend fun clearZoom() {
        // The column must be nulled before the sweep. In the other order, rows whose only
        // preference was zoom would survive as empty rows.
        clearZoomColumn()
        dropEmptyRows()
    }

    suspend fun clearVolume() {
        clearVolumeColumn()
        dropEmptyRows()
    }
}
