package tv.own.owntv.core.database.entity

import androidx.room.Entity
import androidx.room.Fts4

/** Full-text index of the channel names; its rowid is the channel id. */
@Fts4(contentEntity = ChannelEntity::class)
@Entity(tableName = "channels_fts")
data class ChannelFtsEntity(val name: String)
