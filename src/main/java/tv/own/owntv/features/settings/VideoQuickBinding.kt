/*
 * Bundles a chip label, a primary-chip flag and a toggle callback.
 */
package tv.own.owntv.features.settings

internal class VideoQuickBinding(
    val chip: String,
    val primaryChip: Boolean,
    val onToggle: () -> Unit,
)
