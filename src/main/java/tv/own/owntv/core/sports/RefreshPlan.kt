package tv.own.owntv.core.sports

/** What one scheduler tick should fetch, and when to look again. */
data class RefreshPlan(
    /** Feeds due now. */
    val fetch: Set<Feed>,
    /** Next wake time; null = nothing scheduled. */
    val nextWakeAt: Long?,
    /** Whether this wake was paused. */
    val paused: Boolean = false,
)
