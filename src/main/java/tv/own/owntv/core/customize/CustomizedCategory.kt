package tv.own.owntv.core.customize

/** One rail row after customization: a provider category ([categoryId]) or a custom one ([customId]). */
data class CustomizedCategory(
    val key: String,
    val displayName: String,
    val categoryId: Long? = null,
    val customId: String? = null,
)
