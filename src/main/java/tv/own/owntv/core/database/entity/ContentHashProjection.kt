package tv.own.owntv.core.database.entity

/** The stored content hash of one synced item, by its provider id. */
data class ContentHashProjection(
    val id: Long,
    val remoteId: String,
    val contentHash: Int,
)
