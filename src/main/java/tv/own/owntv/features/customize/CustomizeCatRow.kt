package tv.own.owntv.features.customize

/**
 * One row displayed in the Customize sub-screen.
 */
data class CustomizeCatRow(
    val key: String,
    val categoryId: Long?,
    val originalName: String,
    val displayName: String,
    val hidden: Boolean,
    val renamed: Boolean,
    val providerName: String? = null,
)
