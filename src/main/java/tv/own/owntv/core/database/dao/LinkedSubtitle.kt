package tv.own.owntv.core.database.dao

/** A subtitle link of a content with its cached file, if any. */
data class LinkedSubtitle(
    val id: Long,
    val contentKey: String,
    val subtitleKey: String,
    val language: String?,
    val languageLabel: String?,
    val releaseLabel: String?,
    val fileName: String?,
    val downloadUrl: String?,
    val mediaType: String,
    val mediaId: Long,
    val providerKey: String?,
    val searchQuery: String?,
    val isWrongMatch: Boolean,
    val subtitleCacheId: Long?,
    val openSubtitlesFileId: Long?,
    val localFile: String?,
)
