/*
 * Room access to user_data_tombstones, which records when an item of a given kind and identity was
 * deleted for a profile. record writes rows, deletedAt looks one up, deleteForProfiles drops every
 * tombstone of the given profiles, and count with prune keep the table bounded.
 */
package tv.own.owntv.core.database.dao

import androidx.room.Dao
import androidx.room.Query
import tv.own.owntv.core.database.entity.UserDataTombstoneEntity

@Dao
interface TombstoneDao {
    /**
     * On a key conflict the old row is replaced and gets a fresh rowid, so prune then treats it as
     * newest.
     */
    @Query("INSERT OR REPLACE INTO user_data_tombstones (profileId, kind, identity, deletedAt) VALUES (:profileId, :kind, :identity, :deletedAt)")
    suspend fun record(
        profileId: Long,
        kind: String,
        identity: String,
        deletedAt: Long,
    )

    @Query("SELECT * FROM user_data_tombstones")
    suspend fun getAllOnce(): List<UserDataTombstoneEntity>

    /**
     * Returns null when nothing with this profile, kind and identity was recorded.
     */
    @Query("SELECT deletedAt FROM user_data_tombstones WHERE profileId = :profileId AND kind = :kind AND identity = :identity")
    suspend fun deletedAt(
        profileId: Long,
        kind: String,
        identity: String,
    ): Long?

    @Query("DELETE FROM user_data_tombstones WHERE profileId IN (:profileIds)")
    suspend fun deleteForProfiles(profileIds: List<Long>)

    @Query("SELECT COUNT(*) FROM user_data_tombstones")
    suspend fun count(): Int

    // Keeps only the newest `keep` tombstones.
    @Query("DELETE FROM user_data_tombstones WHERE rowid NOT IN (SELECT rowid FROM user_data_tombstones ORDER BY rowid DESC LIMIT :keep)")
    suspend fun prune(keep: Int)
}
