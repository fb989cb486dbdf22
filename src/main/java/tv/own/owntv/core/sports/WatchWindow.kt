package tv.own.owntv.core.sports

import tv.own.owntv.core.sports.model.Match
import tv.own.owntv.core.sports.model.MatchState

/**
 * Whether a match can be watched now. Open iff inside `[start − 30m, end + 30m]`;
 * `endedAt` is the observed finish when known, else start plus the assumed length.
 */
interface WatchWindow {
    data object Open : WatchWindow
    data class TooEarly(val opensAt: Long) : WatchWindow
    data object Ended : WatchWindow

    companion object {
        /** Assumed match length when the finish time is unknown. */
        const val ASSUMED_LENGTH_MS = 7_200_000L

        /** Pre-kickoff slack and post-match slack. */
        const val BEFORE_MS = 1_800_000L
        const val AFTER_MS = 1_800_000L

        fun of(m: Match, endedAt: Long?, now: Long): WatchWindow = when (m.state) {
            // Live matches are open whatever the clock says.
            MatchState.IN -> Open
            MatchState.CANCELLED, MatchState.POSTPONED -> Ended
            // Example: a 20:00 start opens at 19:30, and TooEarly carries that same instant.
            MatchState.PRE -> if (now >= m.startMs - BEFORE_MS) Open else TooEarly(m.startMs - BEFORE_MS)
            MatchState.POST -> {
                // Example: a 20:00 start with no finish known closes at 22:30, and that bound is
                // exclusive.
                val end = (endedAt ?: (m.startMs + ASSUMED_LENGTH_MS)) + AFTER_MS
                if (now < end) Open else Ended
            }
        }
    }
}
