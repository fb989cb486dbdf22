package tv.own.owntv.core.database.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

/** A user profile; [pinHash] is the hash of its PIN, null when it has none. */
@Entity(tableName = "profiles")
data class ProfileEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val name: String,
    val avatarId: Int = 0,
    val avatarColor: Int = 0,
    val avatarPath: String? = null,
    val isKids: Boolean = false,
    val pinHash: String? = null,
    val createdAt: Long = System.currentTimeMillis(),
)
