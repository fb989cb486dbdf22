package tv.own.owntv.core.repository

import tv.own.owntv.core.sync.SyncResult

/** Short label for a [SyncResult]. */
internal fun SyncResult.name(): String = when (this) {
    is SyncResult.Success -> "Success"
    is SyncResult.Failed -> "Failed"
    // Cancelled is matched by equality, not by an is check.
    SyncResult.Cancelled -> "Cancelled"
}
