package tv.own.owntv.features.sports

import tv.own.owntv.core.sports.WatchOption
import tv.own.owntv.core.sports.WatchWindow

/** State of the search for channels that carry the open match. */
sealed interface ChannelSearch {
    /**
     * Unlike Closed, NotSearched and Checking carry no WatchWindow, because no search result
     * exists yet.
     */
    data object NotSearched : ChannelSearch
    data object Checking : ChannelSearch

    /** A search for the match's channels is running. */
    data object Searching : ChannelSearch

    /** Channels found that carry this match. */
    data class Found(val options: List<WatchOption>) : ChannelSearch

    /** The search found nothing; [window] tells where the match stands in its watch window. */
    data class Closed(val window: WatchWindow) : ChannelSearch
}
