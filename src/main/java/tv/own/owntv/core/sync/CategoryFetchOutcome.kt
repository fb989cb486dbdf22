package tv.own.owntv.core.sync

/** How a per-category fetch went: complete when every attempted category answered. */
data class CategoryFetchOutcome(
    val complete: Boolean,
    val succeededCategoryRemoteIds: Set<String>,
    val attempted: Int,
)
