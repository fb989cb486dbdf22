package tv.own.owntv.core.epg

import tv.own.owntv.core.settings.EpgRefresh

/** A guide feed: a separately added XMLTV URL or one derived from a provider source. */
data class EpgSource(
    val id: Long,
    val name: String,
    val url: String,
    val userAgent: String? = null,
    val lastSyncAt: Long? = null,
    val lastError: String? = null,
    /** How often the guide is imported again in the background. */
    val autoRefresh: EpgRefresh = EpgRefresh.OFF,
)
