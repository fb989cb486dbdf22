/*
 * Builds the sports hub state from the board, config, per-sport guide items and a flag.
 */
package tv.own.owntv.features.sports

import tv.own.owntv.core.sports.GuideSport
import tv.own.owntv.core.sports.GuideSportItem
import tv.own.owntv.core.sports.RebuildState
import tv.own.owntv.core.sports.SportsBoard
import tv.own.owntv.core.sports.SportsConfig

suspend fun hubState(
    board: SportsBoard,
    config: SportsConfig,
    map: Map<GuideSport, List<GuideSportItem>>,
    has: Boolean,
    state: RebuildState
): SportsHubState {
    // The last argument is true only when state is RebuildState.Running; any other RebuildState
    // gives false.
    return SportsHubState(board, config, map, has, state is RebuildState.Running)
}
