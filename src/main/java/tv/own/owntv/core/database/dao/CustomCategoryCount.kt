package tv.own.owntv.core.database.dao

/**
 * Number of rows ([count]) for one custom category ordering [contextKey].
 */
data class CustomCategoryCount(
    val contextKey: String,
    val count: Int,
)
