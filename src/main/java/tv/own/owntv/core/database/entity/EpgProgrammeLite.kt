package tv.own.owntv.core.database.entity

/** Narrow programme projection without the description. */
data class EpgProgrammeLite(
    val id: Long,
    val epgChannelId: String,
    val startMs: Long,
    val stopMs: Long,
    val title: String,
    val categories: String?,
)
