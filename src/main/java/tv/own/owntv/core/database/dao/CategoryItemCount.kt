package tv.own.owntv.core.database.dao

/** Number of items ([itemCount], also read as [count]) in one category. */
data class CategoryItemCount(
    val categoryId: Long,
    val itemCount: Int,
) {
    val count: Int get() = itemCount
}
