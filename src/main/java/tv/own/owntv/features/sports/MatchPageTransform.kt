/*
 * Builds the page-state stream for one selected match, and a null match yields a single null.
 * Otherwise it observes the match page, plus the league page when the catalog knows the league,
 * and adds a background stream search, config, the page filter and playlists. Once every input has
 * emitted, any new value recomputes the state through matchPageState.
 */
package tv.own.owntv.features.sports

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.transformLatest
import tv.own.owntv.core.sports.Demand
import tv.own.owntv.core.sports.SportsCatalog
import tv.own.owntv.core.sports.model.League
import tv.own.owntv.core.sports.model.Match

class MatchPageTransform(
    private val viewModel: SportsViewModel,
) {
    suspend fun transform(collector: FlowCollector<Any?>, match: Match?) {
        collector.emitAll(if (match == null) flowOf(null) else {
            // The league page is only combined in for leagues the catalog knows.
            val slug = League.keyOf(match.sport, match.leagueSlug).takeIf { SportsCatalog.league(it) != null }
            // With a null slug only the match page is observed; with a slug, matchBoards merges
            // both pages whenever either one emits.
            val plan = when (slug) {
                null -> viewModel.repository.observe(Demand.MatchPage(match))
                else -> combine(
                    viewModel.repository.observe(Demand.MatchPage(match)),
                    viewModel.repository.observe(Demand.LeaguePage(slug)),
                ) { a, b -> matchBoards(a, b) }
            }
            // distinctUntilChanged drops repeated window values, so an unchanged span does not
            // restart the search below.
            val window = flow { watchWindows(viewModel, match) }.distinctUntilChanged()
            // transformLatest cancels an unfinished searchMatch when config, playlist presence,
            // the find request or the window changes, and this work runs on Dispatchers.Default.
            val search = combine(viewModel.config, viewModel.hasPlaylist, viewModel.findAsked, window) { config, hasPlaylist, asked, span ->
                matchSearch(config, hasPlaylist, asked, span)
            }
                .transformLatest { inputs -> searchMatch(viewModel, match, inputs) }
                .flowOn(Dispatchers.Default)
            val pick = viewModel.pageFilter
            val playlists = viewModel.playlists
            combine(plan, viewModel.config, search, pick, playlists) { page, streams, found, filter, lists ->
                matchPageState(page, streams, found, filter, lists, match, slug)
            }
        })
    }
}
