package tv.own.owntv.features.sports

import tv.own.owntv.core.sports.model.Match

// Supplies the board's live matches to the on-now channel lookup.
internal class LiveMatchesProvider(
    private val viewModel: SportsViewModel,
) : () -> List<Match> {
    /**
     * Reads the board afresh on each call, so later updates are always seen.
     */
    override fun invoke(): List<Match> =
        viewModel.repository.board.value.matches.filter { it.isLive }
}
