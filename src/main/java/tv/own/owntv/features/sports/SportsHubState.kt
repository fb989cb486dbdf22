package tv.own.owntv.features.sports

import tv.own.owntv.core.sports.GuideSport
import tv.own.owntv.core.sports.GuideSportItem
import tv.own.owntv.core.sports.SportsBoard
import tv.own.owntv.core.sports.SportsConfig

/** Everything the hub's scaffold and home need. */
data class SportsHubState(
    val board: SportsBoard = SportsBoard(),
    val config: SportsConfig = SportsConfig(),
    /** Live channels playing a match right now, per sport. */
    val onNow: Map<GuideSport, List<GuideSportItem>> = emptyMap(),
    /** Whether an active playlist exists at all. */
    val hasPlaylist: Boolean = true,
    val rebuilding: Boolean = false,
    /** Keys of the alerts scheduled. */
    val reminders: Set<String> = emptySet(),
)
