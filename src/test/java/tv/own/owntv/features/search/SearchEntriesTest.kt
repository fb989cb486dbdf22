/*
 * Checks searchEntries, which flattens SearchViewModel.Results into keyed rows with a heading
 * before each non-empty group, in the order live, guide, movies, series. Eight channels are built
 * so that both the cut to six and the all-channels row show.
 */
package tv.own.owntv.features.search

import org.junit.Assert.assertEquals
import org.junit.Test
import tv.own.owntv.core.content.ProgrammeSearchResult
import tv.own.owntv.core.database.dao.ChannelSearchResult
import tv.own.owntv.core.database.entity.ChannelEntity
import tv.own.owntv.core.database.entity.EpgProgrammeEntity
import tv.own.owntv.core.database.entity.MovieEntity
import tv.own.owntv.core.database.entity.SeriesEntity

/** The order of the search page's rows and the row that stands for all matching channels. */
class SearchEntriesTest {
    private val headings = listOf("Live", "Guide", "Movies", "Series")
    /**
     * Eight channels, ids 1 to 8, all matching "news".
     */
    private val channels = (1L..8L).map { ChannelSearchResult(ChannelEntity(id = it, sourceId = 1, name = "News $it", streamUrl = "u$it")) }
    private val results = SearchViewModel.Results(
        query = "news",
        channels = channels,
        programmes = listOf(ProgrammeSearchResult(EpgProgrammeEntity(id = 5, sourceId = 1, epgChannelId = "n1", startMs = 0, stopMs = 1, title = "News at 9"), channels[0].channel)),
        movies = listOf(MovieEntity(id = 3, sourceId = 1, name = "News Film", streamUrl = "m")),
        series = listOf(SeriesEntity(id = 4, sourceId = 1, name = "Newsroom")),
    )

    @Test
    fun channelsComeFirstCutToSixBeforeTheAllChannelsRowThenProgrammesMoviesAndSeries() {
        val keys = searchEntries(results, allChannels = false, headings).map { it.key }
        // Keys carry kind and id: c plus the channel id, p plus the programme id and its channel
        // id, m and s plus the item ids; the two cut channels give way to the all-channels row.
        assertEquals(listOf("h-live", "c1", "c2", "c3", "c4", "c5", "c6", "all-channels", "h-guide", "p5-1", "h-movies", "m3", "h-series", "s4"), keys)
        val all = searchEntries(results, allChannels = true, headings)
        // With allChannels set, all eight channels are listed and the summary row is dropped.
        assertEquals(8, all.count { it is Entry.Channel })
        assertEquals(0, all.count { it is Entry.AllChannels })
        // Empty results give no rows, not even headings.
        assertEquals(emptyList<Entry>(), searchEntries(SearchViewModel.Results(), allChannels = false, headings))
    }
}
