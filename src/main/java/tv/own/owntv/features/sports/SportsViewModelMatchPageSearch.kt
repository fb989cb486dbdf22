package tv.own.owntv.features.sports

import kotlinx.coroutines.flow.FlowCollector
import tv.own.owntv.core.sports.SportsConfig
import tv.own.owntv.core.sports.WatchWindow
import tv.own.owntv.core.sports.model.Match

/**
 * Finds where the match is on air: first the channels already found for the fixture, then,
 * only while the watch window is open and a search was asked for, a fresh search.
 */
internal suspend fun FlowCollector<ChannelSearch>.searchMatch(viewModel: SportsViewModel, match: Match, list: List<Any?>) {
    // Casts throw if the list order changes.
    val config = list[0] as SportsConfig
    val hasProvider = list[1] as Boolean
    val asked = list[2] as Boolean
    val window = list[3] as WatchWindow?
    if (!hasProvider) {
        emit(ChannelSearch.NotSearched)
        return
    }
    if (window == null) {
        emit(ChannelSearch.Checking)
        return
    }
    if (window != WatchWindow.Open) {
        emit(ChannelSearch.Closed(window))
        return
    }
    // Channels already found are shown before the asked flag is checked, so no search is needed to
    // see them.
    val known = viewModel.watchReader.found(match, viewModel.channelLookup(config))
    if (known != null) {
        emit(ChannelSearch.Found(known))
        return
    }
    if (!asked) {
        emit(ChannelSearch.NotSearched)
        return
    }
    emit(ChannelSearch.Searching)
    // A match missing from the result gives an empty Found, not NotSearched.
    val watchFound = viewModel.watchReader.watchFor(listOf(match), viewModel.channelMapper(config))[match.key].orEmpty()
    emit(ChannelSearch.Found(watchFound))
}
