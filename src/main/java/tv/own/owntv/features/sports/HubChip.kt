package tv.own.owntv.features.sports

import tv.own.owntv.core.sports.model.Sport

/** One chip on the hub's sport row. */
sealed interface HubChip {
    data object MyTeams : HubChip

    /**
     * One chip per sport; MyTeams is the only chip not tied to a sport.
     */
    data class One(val sport: Sport) : HubChip
}
