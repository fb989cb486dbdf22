package tv.own.owntv.core.sync

/**
 * A non-fatal signal that the last sync of a source may have written an incomplete catalog.
 */
data class SyncWarning(
    val phase: String,
    /** A diagnostic code, not display copy. */
    val message: String = "",
    /** The typed warning condition. */
    val kind: SyncWarningKind = SyncWarningKind.GENERIC,
    val count: Int = 0,
)
