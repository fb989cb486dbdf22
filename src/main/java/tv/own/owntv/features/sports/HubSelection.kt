/*
 * Returns the hub state copied with its selected leagues replaced by the set.
 */
package tv.own.owntv.features.sports

suspend fun hubSelection(state: SportsHubState, set: Set<String>): SportsHubState {
    return state.copy(selectedLeagues = set)
}
