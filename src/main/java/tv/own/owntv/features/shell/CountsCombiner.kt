package tv.own.owntv.features.shell

import tv.own.owntv.core.nav.MainSection

/** Puts the live, movie, series and download counts under the rail sections that show them. */
internal class CountsCombiner : suspend (Int, Int, Int, Int) -> Map<MainSection, Int> {
    override suspend fun invoke(live: Int, movies: Int, series: Int, downloads: Int): Map<MainSection, Int> = mapOf(
        MainSection.LIVE_TV to live,
        MainSection.MOVIES to movies,
        MainSection.SERIES to series,
        MainSection.DOWNLOADS to downloads,
    )
}
