package tv.own.owntv.core.database.dao

/** The chosen subtitle of one content, as [SubtitleDao.selection] reads it. */
data class SubtitleSelection(
    val selectedSubtitleKey: String?,
    val subtitleDelayMs: Int,
    val isSubtitleDisabled: Boolean,
)
