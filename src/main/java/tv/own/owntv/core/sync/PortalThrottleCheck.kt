package tv.own.owntv.core.sync

/**
 * Exposes [StalkerSyncer.Companion.isPortalThrottle] as a
 * `(Throwable) -> Boolean` predicate.
 */
internal class PortalThrottleCheck(
    private val receiver: StalkerSyncer.Companion,
) : (Throwable) -> Boolean {
    /**
     * Lets code that takes a plain function type use the companion's throttle test.
     */
    override fun invoke(t: Throwable): Boolean = with(receiver) { isPortalThrottle(t) }
}
