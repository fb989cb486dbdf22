package tv.own.owntv.core.epg

/** A guide feed: a separately added XMLTV URL or one derived from a provider source. */
data class EpgSource(
    val id: Long,
    val name: String,
    val url: String,
    val userAgent: String? = null,
    val lastSyncAt: Long? = null,
    val lastError: String? = null,
)
