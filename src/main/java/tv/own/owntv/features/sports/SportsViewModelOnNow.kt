package tv.own.owntv.features.sports

import tv.own.owntv.core.sports.SportsBoard

/**
 * Pairs the given flag with the keys of the fixtures that are live right now.
 */
internal fun onNowLive(board: SportsBoard, has: Boolean): Pair<Boolean, List<String>> =
    has to board.matches.filter { it.isLive }.map { it.key }
