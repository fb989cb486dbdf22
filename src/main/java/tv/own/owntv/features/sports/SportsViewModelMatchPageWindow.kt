package tv.own.owntv.features.sports

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector
import tv.own.owntv.core.sports.WatchWindow
import tv.own.owntv.core.sports.model.Match

/**
 * The watch window for a match, re-read every minute after the fixture has been refetched once.
 */
internal suspend fun FlowCollector<WatchWindow?>.watchWindows(viewModel: SportsViewModel, match: Match) {
    // Null comes first so collectors have a value while the refetch runs.
    emit(null)
    val fresh = viewModel.repository.refetch(match) ?: match
    while (true) {
        val board = viewModel.repository.board.value
        // The board's copy wins over the refetched fixture.
        emit(WatchWindow.of(board.match(match.key) ?: fresh, board.endedAt[match.key], System.currentTimeMillis()))
        delay(60_000)
    }
}
