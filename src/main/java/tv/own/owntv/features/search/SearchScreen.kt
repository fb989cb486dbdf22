package tv.own.owntv.features.search

import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.tv.material3.Text
import java.text.DateFormat
import java.util.Date
import tv.own.owntv.R
import tv.own.owntv.core.content.ProgrammeSearchResult
import tv.own.owntv.core.database.entity.ChannelEntity
import tv.own.owntv.core.database.entity.MovieEntity
import tv.own.owntv.core.database.entity.SeriesEntity
import tv.own.owntv.ui.components.OwnTVIcon
import tv.own.owntv.ui.stage.StageButton
import tv.own.owntv.ui.stage.StageGroupItem
import tv.own.owntv.ui.stage.StageSearchField
import tv.own.owntv.ui.theme.StageColors
import tv.own.owntv.ui.theme.mpx
import tv.own.owntv.ui.theme.stageText

/**
 * The rows of [results] in the order the page shows them: channels (the first
 * [SearchViewModel.CHANNELS_SHOWN], then one row for all of them unless [allChannels]), programmes,
 * movies, series, each under its heading ([headings]: live, guide, movies, series).
 */
internal fun searchEntries(results: SearchViewModel.Results, allChannels: Boolean, headings: List<String>): List<Entry> = buildList {
    if (results.channels.isNotEmpty()) {
        add(Entry.Heading(headings[0], "h-live"))
        val shown = if (allChannels) results.channels else results.channels.take(SearchViewModel.CHANNELS_SHOWN)
        shown.forEach { add(Entry.Channel(it)) }
        if (shown.size < results.channels.size) add(Entry.AllChannels(results.channels.size))
    }
    if (results.programmes.isNotEmpty()) add(Entry.Heading(headings[1], "h-guide"))
    results.programmes.forEach { add(Entry.Programme(it)) }
    if (results.movies.isNotEmpty()) add(Entry.Heading(headings[2], "h-movies"))
    results.movies.forEach { add(Entry.Movie(it)) }
    if (results.series.isNotEmpty()) add(Entry.Heading(headings[3], "h-series"))
    results.series.forEach { add(Entry.Series(it)) }
}

/**
 * The search section: the query field, the recent searches while it is empty, and what the query
 * finds. Choosing a result keeps the query among the recent searches and hands the result on.
 */
@Composable
fun SearchScreen(
    vm: SearchViewModel,
    onChannel: (ChannelEntity) -> Unit,
    onProgramme: (ProgrammeSearchResult) -> Unit,
    onMovie: (MovieEntity) -> Unit,
    onSeries: (SeriesEntity) -> Unit,
    modifier: Modifier = Modifier,
) {
    val query by vm.query.collectAsStateWithLifecycle()
    val results by vm.results.collectAsStateWithLifecycle()
    val recent by vm.recentSearches.collectAsStateWithLifecycle()
    var allChannels by rememberSaveable(results.query) { mutableStateOf(false) }
    val headings = listOf(
        stringResource(R.string.common_nav_live_tv), stringResource(R.string.common_nav_guide),
        stringResource(R.string.common_nav_movies), stringResource(R.string.common_nav_series),
    )
    val chosen = { vm.rememberQuery() }
    Column(modifier.fillMaxSize().padding(32.mpx).focusGroup(), verticalArrangement = Arrangement.spacedBy(16.mpx)) {
        StageSearchField(query, vm::setQuery, stringResource(R.string.common_search_hint), Modifier.fillMaxWidth())
        if (query.isBlank()) {
            if (recent.isNotEmpty()) StageButton(stringResource(R.string.common_clear), vm::clearRecentSearches, height = 44.mpx, fontSize = 16)
            LazyColumn(verticalArrangement = Arrangement.spacedBy(4.mpx)) {
                items(recent) { q -> StageGroupItem(q, OwnTVIcon.HISTORY, { vm.setQuery(q) }) }
            }
            return@Column
        }
        if (results.query.isNotEmpty()) {
            Text(pluralStringResource(R.plurals.search_result_count, results.count, results.count), color = StageColors.Muted, style = stageText(17, 700))
        }
        val timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT)
        LazyColumn(verticalArrangement = Arrangement.spacedBy(4.mpx)) {
            items(searchEntries(results, allChannels, headings), key = { it.key }) { e ->
                when (e) {
                    is Entry.Heading -> Text(e.text, Modifier.padding(top = 12.mpx), color = StageColors.Dim, style = stageText(15, 800))
                    is Entry.Channel -> StageGroupItem(e.row.channel.name, OwnTVIcon.LIVE_TV, { chosen(); onChannel(e.row.channel) },
                        value = e.row.channel.number?.toString())
                    is Entry.AllChannels -> StageGroupItem(pluralStringResource(R.plurals.search_all_channels, e.count, e.count), OwnTVIcon.LIST,
                        { allChannels = true })
                    is Entry.Programme -> StageGroupItem(e.found.programme.title, OwnTVIcon.EPG, { chosen(); onProgramme(e.found) },
                        value = e.found.channel.name + " · " + timeFormat.format(Date(e.found.programme.startMs)))
                    is Entry.Movie -> StageGroupItem(e.movie.name, OwnTVIcon.MOVIES, { chosen(); onMovie(e.movie) }, value = e.movie.year?.toString())
                    is Entry.Series -> StageGroupItem(e.series.name, OwnTVIcon.SERIES, { chosen(); onSeries(e.series) }, value = e.series.year?.toString())
                }
            }
        }
    }
}
