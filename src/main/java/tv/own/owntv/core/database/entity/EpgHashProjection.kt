package tv.own.owntv.core.database.entity

/** Narrow projection of a programme's identity and content hash. */
data class EpgHashProjection(
    val id: Long,
    val epgChannelId: String,
    val startMs: Long,
    val contentHash: Int,
)
