/*
 * Orders the home-row matches for the configured leagues at the current time by the config's rank
 * pair, then by liveness, then by start time.
 */
package tv.own.owntv.features.sports

import tv.own.owntv.core.sports.SportsBoard
import tv.own.owntv.core.sports.SportsConfig
import tv.own.owntv.core.sports.SportsHomeRow
import tv.own.owntv.core.sports.model.Match

suspend fun homeRowSort(board: SportsBoard, config: SportsConfig): List<Match> {
    // In compareBy, false sorts before true, so !isLive puts live matches ahead of others with
    // equal rank, and ties go to the earlier startMs.
    return SportsHomeRow.items(
        board,
        config,
        config.leagues.toSet(),
        System.currentTimeMillis()
    ).sortedWith(
        compareBy(
            { config.rankOf(it.sport, it.feed).first },
            { config.rankOf(it.sport, it.feed).second },
            { !it.isLive },
            { it.startMs }
        )
    )
}
