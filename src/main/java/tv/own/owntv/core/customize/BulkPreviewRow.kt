/*
 * Immutable record pairing a key's old and new name with three flags.
 */
package tv.own.owntv.core.customize

/**
 * Equality and hashing compare all six fields.
 */
data class BulkPreviewRow(
    val key: String,
    val oldName: String,
    val newName: String,
    val unchanged: Boolean,
    val blankRejected: Boolean,
    val duplicate: Boolean,
)
