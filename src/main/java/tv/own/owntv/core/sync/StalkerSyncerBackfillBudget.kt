package tv.own.owntv.core.sync

/**
 * Tells the backfill limiter which failures are portal throttling.
 */
internal val backfillBudget: (Throwable) -> Boolean = { t: Throwable -> StalkerSyncer.isPortalThrottle(t) }
