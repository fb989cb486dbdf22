package tv.own.owntv.core.database.entity

import androidx.room.Entity
import androidx.room.Index

/** Links a profile to a source it sees. */
@Entity(tableName = "profile_source", primaryKeys = ["profileId", "sourceId"], indices = [Index("sourceId")])
data class ProfileSourceCrossRef(
    val profileId: Long,
    val sourceId: Long,
)
