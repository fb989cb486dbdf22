/*
 * Tests HomeViewModel without any UI. synced() builds a profile on the catalogue from AppFixture's
 * syncedXtream, writes the home config, EPG offset and metadata settings, and then takes the view
 * model from Koin. Each test writes history, progress, favourites, guide or trending rows to the
 * database or repositories. It then waits with until for uiState, continueTarget or
 * favoriteMovieIds to reflect them, since the view model builds its state asynchronously. Some
 * checks call the view model's suspend helpers directly.
 */
package tv.own.owntv.features.home

import tv.own.owntv.AppFixture
import tv.own.owntv.until
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import tv.own.owntv.core.customize.CustomizationStore
import tv.own.owntv.core.customize.SectionCustomizations
import tv.own.owntv.core.database.entity.FavoriteEntity
import tv.own.owntv.core.database.entity.MovieEntity
import tv.own.owntv.core.database.entity.PlaybackProgressEntity
import tv.own.owntv.core.database.entity.ProfileEntity
import tv.own.owntv.core.database.entity.SourceEntity
import tv.own.owntv.core.database.entity.TrendingItemEntity
import tv.own.owntv.core.database.entity.WatchHistoryEntity
import tv.own.owntv.core.home.HeroItem
import tv.own.owntv.core.home.TrendingHomeItem
import tv.own.owntv.core.metadata.MetadataMode
import tv.own.owntv.core.model.HomeConfig
import tv.own.owntv.core.model.HomeLiveRowMode
import tv.own.owntv.core.model.HomeRow
import tv.own.owntv.core.model.MediaType
import tv.own.owntv.core.model.SourceType
import tv.own.owntv.core.repository.EpgRepository
import tv.own.owntv.core.repository.SeriesRepository
import tv.own.owntv.core.repository.SourceRepository
import tv.own.owntv.core.settings.SettingsRepository
import tv.own.owntv.core.trending.TrendingRepository

/** The Home section through HomeViewModel as Koin builds it, on a catalogue synced from the provider stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
class HomeTest : AppFixture() {
    /**
     * Held so close() can cancel its scope. It stays null in a test that never calls synced().
     */
    private var vm: HomeViewModel? = null
    private var profile = -1L
    private var source = -1L

    @After
    fun close() { vm?.viewModelScope?.cancel() }

    /** A profile with the provider's catalogue synced, every row shown with the channel rows on now. */
    private fun synced(): HomeViewModel {
        runBlocking {
            profile = db.profileDao().insert(ProfileEntity(name = "P"))
            source = syncedXtream(profile)
            val settings = koin.get<SettingsRepository>()
            settings.setActiveProfile(profile)
            // Both channel rows use ON_NOW, so recentGuide and favoriteGuide carry programmes. The
            // other config fields keep their defaults.
            settings.updateHomeConfig(profile) { HomeConfig(recentLiveMode = HomeLiveRowMode.ON_NOW, favoriteLiveMode = HomeLiveRowMode.ON_NOW) }
            settings.setEpgOffsetMinutes(0)
            settings.setMetadataServerUrl(metadata.baseUrl)
            settings.setMetadataMode(MetadataMode.PROVIDER_FIRST)
            settings.setTmdbApiKey("standin-key")
            // The customisation store outlives a test in this JVM: nothing hidden from another one.
            val store = koin.get<CustomizationStore>()
            for (type in listOf(MediaType.LIVE, MediaType.MOVIE, MediaType.SERIES)) store.edit(profile, type) { SectionCustomizations() }
        }
        // Resolved after the settings are written, so the view model starts on this profile.
        return koin.get<HomeViewModel>().also { vm = it }
    }

    private fun movie(name: String) = runBlocking { db.movieDao().searchList(name, listOf(source), 5).single() }
    private fun series(name: String) = runBlocking { db.seriesDao().searchList(name, listOf(source), 5).single() }
    /**
     * Channels are found by exact name among the source's first ten, not by search.
     */
    private fun channel(name: String) = runBlocking { db.channelDao().snapshotAll(listOf(source), 10).single { it.name == name } }

    @Test
    fun continueWatchingResumesTheLastChannelTheMovieAndTheEpisodeWhereTheyStopped() {
        val home = synced()
        val film = movie("Night Chase")
        val river = series("River Town")
        // loadEpisodes stores the episodes. The first episode of the first emission of
        // episodesBySeries is then taken as the pilot.
        val pilot = runBlocking { koin.get<SeriesRepository>().loadEpisodes(river); db.seriesDao().episodesBySeries(river.id).first() }.first()
        val goal = channel("Goal TV")
        // As playback records them: the channel first, then the episode, the movie last; each in the history as it
        // starts, and where the episode and the movie stopped once they stop.
        runBlocking {
            // Timestamps 1000, 2000 and 3000 make the channel oldest and the movie newest.
            db.historyDao().record(WatchHistoryEntity(profile, MediaType.LIVE, goal.id, watchedAt = 1_000L))
            db.historyDao().record(WatchHistoryEntity(profile, MediaType.EPISODE, pilot.id, watchedAt = 2_000L))
            db.historyDao().record(WatchHistoryEntity(profile, MediaType.MOVIE, film.id, watchedAt = 3_000L))
        }
        // With history alone, one hero item and a PLAY target are expected. The saved positions
        // below turn these into three heroes and RESUME.
        until { home.continueTarget.value?.action == ContinueAction.PLAY && home.uiState.value.heroItems.size == 1 }
        runBlocking {
            db.progressDao().save(PlaybackProgressEntity(profile, MediaType.EPISODE, pilot.id, river.id, 600_000L, 2_400_000L, updatedAt = 2_000L))
            db.progressDao().save(PlaybackProgressEntity(profile, MediaType.MOVIE, film.id, null, 1_200_000L, 6_000_000L, updatedAt = 3_000L))
        }
        until { home.uiState.value.heroItems.size == 3 && home.continueTarget.value?.action == ContinueAction.RESUME }
        val state = home.uiState.value
        // Newest first by watchedAt: 3000, then 2000, then 1000.
        assertEquals(listOf("Night Chase", "River Town", "Goal TV"), state.continueItems.map { it.title })
        // The hero shows the newest first, each with where it stopped.
        assertEquals(HeroItem.MovieHero(film, 1_200_000L), state.heroItems[0])
        assertEquals(HeroItem.SeriesHero(river, pilot, 600_000L), state.heroItems[1])
        assertEquals(HeroItem.LiveHero(goal, 1_000L), state.heroItems[2])
        // The continue target follows the newest item, the movie, with its resume position.
        assertEquals(ContinueTarget(ContinueKind.MOVIE, "Night Chase", ContinueAction.RESUME, movieId = film.id, positionMs = 1_200_000L), home.continueTarget.value)
        // User navigation to index 2 selects the third hero, the channel.
        home.onHeroUserNavigate(2)
        assertEquals(2, home.uiState.value.activeHeroIndex)

        // A finished episode continues with the next one.
        runBlocking { db.progressDao().save(PlaybackProgressEntity(profile, MediaType.EPISODE, pilot.id, river.id, 2_300_000L, 2_400_000L, completed = true)) }
        // Called directly with a history entry for the pilot, without waiting on uiState.
        val next = runBlocking { home.resolveContinue(profile, WatchHistoryEntity(profile, MediaType.EPISODE, pilot.id)) }
        assertEquals(ContinueAction.NEXT_UP, next?.action)
        assertEquals("The Bridge", runBlocking { db.seriesDao().getEpisodeById(next!!.episodeId) }?.title)
    }

    @Test
    fun favouritesRowsAndTheOnNowGuideSlice() {
        val home = synced()
        runBlocking {
            val epg = koin.get<EpgRepository>()
            // Loads the guide from the source's only guide URL, so the favourite channel has a
            // programme on now.
            epg.refreshUrl(source, epg.guideUrls(db.sourceDao().getById(source)!!).single(), null) { _, _ -> }
            db.favoriteDao().add(FavoriteEntity(profile, MediaType.LIVE, channel("Alpha News").id))
            db.favoriteDao().add(FavoriteEntity(profile, MediaType.MOVIE, movie("Fast Road").id))
            db.favoriteDao().add(FavoriteEntity(profile, MediaType.SERIES, series("River Town").id))
            // A watched channel feeds the recent guide, separate from the favourites.
            db.historyDao().record(WatchHistoryEntity(profile, MediaType.LIVE, channel("Beta News HD").id))
        }
        home.refresh()
        until { home.uiState.value.favoriteSeries.isNotEmpty() && home.uiState.value.recentLive.isNotEmpty() }
        val state = home.uiState.value
        assertEquals(listOf("Fast Road"), state.favoriteMovies.map { it.name })
        assertEquals(listOf("River Town"), state.favoriteSeries.map { it.name })
        assertEquals(listOf("Alpha News"), state.favoriteGuide.channels.map { it.name })
        assertEquals(listOf("Beta News HD"), state.recentGuide.channels.map { it.name })
        val onNow = state.favoriteGuide.programmeByChannel.values.single()
        // Current means start <= now < stop, so a programme ending exactly at now does not count.
        assertTrue(onNow.startMs <= state.favoriteGuide.now && state.favoriteGuide.now < onNow.stopMs)

        // A hidden movie leaves the row.
        runBlocking {
            koin.get<CustomizationStore>().edit(profile, MediaType.MOVIE) {
                // Hidden items are keyed MOVIE:<id>, with the title as the value.
                SectionCustomizations(hiddenItems = mapOf("MOVIE:${movie("Fast Road").id}" to "Fast Road"))
            }
        }
        home.refresh()
        until { home.uiState.value.favoriteMovies.isEmpty() }
    }

    @Test
    fun aRowHiddenInTheHomeSettingsOrATitleFavouritedElsewhereReachesHomeWithoutARefresh() {
        val home = synced()
        // Waits for the first load to end, so the visible order is read from a finished state.
        until { !home.uiState.value.loading }
        assertTrue(HomeRow.FAVORITE_MOVIES in home.uiState.value.config.visibleOrder)
        // A movie favourited in Movies joins Home's row.
        runBlocking { db.favoriteDao().add(FavoriteEntity(profile, MediaType.MOVIE, movie("Fast Road").id)) }
        until { home.uiState.value.favoriteMovies.map { it.name } == listOf("Fast Road") }
        // The row is hidden through the settings repository, and uiState.config must follow
        // without a refresh.
        runBlocking { koin.get<SettingsRepository>().updateHomeConfig(profile) { it.copy(hidden = setOf(HomeRow.FAVORITE_MOVIES)) } }
        until { HomeRow.FAVORITE_MOVIES !in home.uiState.value.config.visibleOrder }
    }

    @Test
    fun theTrendingRowShowsWhatTheProviderHasAndOpensOrFavouritesIt() {
        val home = synced()
        runBlocking { koin.get<TrendingRepository>().refresh() }
        // Waits until all five titles named in the assertion below have arrived.
        until { home.uiState.value.trendingItems.size == 5 }
        val items = home.uiState.value.trendingItems
        assertEquals(listOf("Fast Road", "River Town", "Night Chase", "Funny Farm", "Hill House Stories"), items.map { it.snapshot.canonicalTitle })
        val fast = items[0] as TrendingHomeItem.Movie
        // A movie item resolves to its own movie, and a series item resolves to the matching
        // series in the catalogue.
        assertEquals(fast.movie, runBlocking { home.resolveTrending(fast) })
        assertEquals(series("River Town"), runBlocking { home.resolveTrending(items[1]) })
        val extras = runBlocking { home.trendingExtras(fast) }
        assertTrue(extras.genres.isNotEmpty())
        assertEquals(1, extras.versions)

        home.toggleTrendingFavorite(fast)
        // Toggling adds the movie to the favourites; the wait checks both the id set and the
        // favourite row.
        until { fast.movie.id in home.favoriteMovieIds.value && home.uiState.value.favoriteMovies.isNotEmpty() }
    }

    @Test
    fun theTrendingRowKeepsOneVersionATitleTheFirstSourcesThenTheBestQuality() {
        val home = synced()
        val other = runBlocking {
            val repository = koin.get<SourceRepository>()
            // A second Xtream source on the same profile, from AppFixture's server, synced so its
            // movies exist.
            repository.addSource(SourceEntity(name = "Y", type = SourceType.XTREAM, url = server.baseUrl(), username = "demo", password = "secret"), profile)
                .also { repository.sync(it) }
        }
        // A second copy of Funny Farm in the first source, under another name, that the rows below
        // map to the same title.
        runBlocking { db.movieDao().insertAll(listOf(MovieEntity(sourceId = source, name = "Funny Farm 4K", streamUrl = "m"))) }
        // An empty query lists the movies of both sources, up to ten.
        val films = runBlocking { db.movieDao().searchList("", listOf(source, other), 10) }
        // tmdbId and trendingRank are the title's length, so rows with the same title share them.
        // Funny Farm and Funny Farm 4K, both titled Funny Farm, get 10; Fast Road gets 9.
        fun row(name: String, sourceId: Long, quality: String, position: Int, title: String = name) =
            films.single { it.name == name && it.sourceId == sourceId }.let {
                TrendingItemEntity(TrendingItemEntity.MOVIE, it.id, sourceId, tmdbId = title.length.toLong(), trendingRank = title.length,
                    position = position, localizedTitle = title, canonicalTitle = title, advertisedQuality = quality)
            }
        runBlocking {
            db.trendingDao().replaceAll(listOf(
                // One title on both playlists: the first playlist's version wins over a better one.
                row("Fast Road", other, "UHD", 0), row("Fast Road", source, "SD", 1),
                // Two versions on one playlist: the better quality wins over the order found.
                row("Funny Farm", source, "SD", 0), row("Funny Farm 4K", source, "UHD", 1, title = "Funny Farm"),
            ))
        }
        // Four rows collapse to two titles: Fast Road, rank 9, comes before Funny Farm, rank 10.
        until { home.uiState.value.trendingItems.map { it.snapshot.canonicalTitle } == listOf("Fast Road", "Funny Farm") }
        // Fast Road keeps the first source's SD copy over the second source's UHD one, and Funny
        // Farm keeps the UHD 4K copy.
        assertEquals(listOf(source to "SD", source to "UHD"), home.uiState.value.trendingItems.map { it.snapshot.sourceId to it.snapshot.advertisedQuality })
    }
}
