package tv.own.owntv.core.sync

/**
 * The typed condition behind a [SyncWarning].
 */
sealed interface SyncWarningKind {
    /** A bulk response that was cut short; [itemsBeforeCutoff] items were read before the cutoff
     *  and [recovered] tells whether they were kept. */
    data class BULK_TRUNCATED(val itemsBeforeCutoff: Int, val recovered: Boolean) : SyncWarningKind

    /** A refresh stored fewer items than before; [percentFewer] is the drop in percent. */
    data class CATALOG_SHRINK(val stored: Int, val percentFewer: Int) : SyncWarningKind

    /** A page of a paginated fetch failed. */
    data object PAGE_FAILURE : SyncWarningKind

    /**
     * Fallback when no typed condition applies. [SyncWarning.kind] defaults to it, which leaves
     * the phase and message to carry the detail.
     */
    data object GENERIC : SyncWarningKind
}
