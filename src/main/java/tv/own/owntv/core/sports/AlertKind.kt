package tv.own.owntv.core.sports

/** Switchable alert kinds. */
enum class AlertKind { GOALS, KICKOFF_FULL_TIME, HALF_TIME, RED_CARDS }
