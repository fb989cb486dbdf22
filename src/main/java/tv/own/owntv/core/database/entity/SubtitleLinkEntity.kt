package tv.own.owntv.core.database.entity

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/** A subtitle attached to a content of a profile. */
@Entity(tableName = "subtitle_links", indices = [Index("subtitleCacheId"), Index("profileId", "mediaType")])
data class SubtitleLinkEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val profileId: Long,
    val subtitleCacheId: Long,
    val mediaType: String,
    val mediaId: Long,
    val contentKey: String,
    val subtitleKey: String,
    val language: String? = null,
    val languageLabel: String? = null,
    val releaseLabel: String? = null,
    val fileName: String? = null,
    val downloadUrl: String? = null,
    val providerKey: String? = null,
    val searchQuery: String? = null,
    val isWrongMatch: Boolean = false,
)
