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
    /** The leagues picked on the hub; empty shows all followed ones. */
    val selectedLeagues: Set<String> = emptySet(),
    /** Keys of the alerts scheduled. */
    val reminders: Set<String> = emptySet(),
)
