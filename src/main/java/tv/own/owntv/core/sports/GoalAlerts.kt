package tv.own.owntv.core.sports

/** Settings for match alerts. */
data class GoalAlerts(
    val enabled: Boolean = false,
    val whenClosed: Boolean = false,
    val kinds: Set<AlertKind> = setOf(AlertKind.GOALS, AlertKind.KICKOFF_FULL_TIME),
    val myTeams: Boolean = true,
    val followedLeagues: Boolean = false,
    val liveCard: Boolean = true,
)
