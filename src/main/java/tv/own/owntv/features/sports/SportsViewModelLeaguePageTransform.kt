package tv.own.owntv.features.sports

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf
import tv.own.owntv.core.sports.Demand
import tv.own.owntv.core.sports.SportsBoard
import tv.own.owntv.core.sports.SportsConfig

/**
 * Observes the league page demand while a page id is set, combined with the config. A null page id
 * emits a single null.
 */
@OptIn(kotlinx.coroutines.ExperimentalCoroutinesApi::class)
internal class SportsViewModelLeaguePageTransform(
    private val model: SportsViewModel,
) : suspend (FlowCollector<Any?>, String?) -> Unit {
    override suspend fun invoke(collector: FlowCollector<Any?>, leaguePageId: String?) {
        val page  = leaguePageId
        // A null page id skips the repository entirely; otherwise each call builds a new demand
        // and combiner for that id.
        val flow =
            if (page == null) flowOf(null)
            else model.repository.observe(Demand.LeaguePage(page)).combine(model.config, leaguePageCombiner(page))
        // emitAll returns only after the chosen flow completes, so this call lasts as long as the
        // page observation.
        collector.emitAll(flow)
    }
}

/** Builds the league page for [key] from each board and config. */
internal fun leaguePageCombiner(key: String): suspend (SportsBoard, SportsConfig) -> LeaguePageState =
    { board, config -> leaguePageState(board, config, key) }
