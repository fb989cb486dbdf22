package tv.own.owntv.core.sports

/**
 * Runtime facts and hooks that only the UI can provide for match alerts.
 */
object MatchAlertHost {

    /**
     * Set by the UI to ask for the notification permission; null when there is
     * nothing to ask for.
     */
    @Volatile var requestNotificationPermission: (() -> Unit)? = null

    /**
     * Whether background work is allowed.
     */
    @Volatile var backgroundAllowed: Boolean = false
}
