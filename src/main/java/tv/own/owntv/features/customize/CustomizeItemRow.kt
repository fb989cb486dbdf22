/*
 * Immutable value holding one item's key, id, original and display names, and hidden/renamed
 * flags.
 */
package tv.own.owntv.features.customize

data class CustomizeItemRow(
    val key: String,
    val itemId: Long,
    val originalName: String,
    val displayName: String,
    val hidden: Boolean,
    val renamed: Boolean,
)
