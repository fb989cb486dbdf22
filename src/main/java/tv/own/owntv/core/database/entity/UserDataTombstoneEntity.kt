package tv.own.owntv.core.database.entity

import androidx.room.Entity

/** A deleted favourite, progress or history row, remembered so that a sync does not bring it back. */
@Entity(tableName = "user_data_tombstones", primaryKeys = ["profileId", "kind", "identity"])
data class UserDataTombstoneEntity(
    val profileId: Long,
    val kind: String,
    val identity: String,
    val deletedAt: Long,
)
