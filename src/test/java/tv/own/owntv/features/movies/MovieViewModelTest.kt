/*
 * Drives MovieViewModel, as Koin resolves it, through one movie's actions on a catalogue synced
 * for a new profile: favouriting, removing from history with its progress, downloading, revealing
 * from search and re-matching metadata. Every action is followed by until{} polling the view
 * model's state flows, because their updates arrive asynchronously. Settings and customisations
 * are written before the view model is resolved.
 */
package tv.own.owntv.features.movies

import androidx.lifecycle.viewModelScope
import androidx.work.Configuration
import androidx.work.WorkManager
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tv.own.owntv.AppFixture
import tv.own.owntv.core.customize.CustomizationStore
import tv.own.owntv.core.customize.SectionCustomizations
import tv.own.owntv.core.database.entity.PlaybackProgressEntity
import tv.own.owntv.core.database.entity.ProfileEntity
import tv.own.owntv.core.database.entity.WatchHistoryEntity
import tv.own.owntv.core.live.LiveKey
import tv.own.owntv.core.metadata.MetadataMode
import tv.own.owntv.core.model.MediaType
import tv.own.owntv.core.settings.SettingsRepository
import tv.own.owntv.features.search.Reveal
import tv.own.owntv.until

/** A movie's own jobs through MovieViewModel as Koin builds it, on a catalogue synced from the provider stand-in. */
@RunWith(RobolectricTestRunner::class)
class MovieViewModelTest : AppFixture() {
    /**
     * Held so close() can cancel the view model's scope after the test; it stays null until the
     * test resolves the model.
     */
    private var vm: MovieViewModel? = null

    @After
    fun close() { vm?.viewModelScope?.cancel() }

    @Test
    fun favouritesRemovesFromHistoryDownloadsRevealsAndReMatchesAMovie() {
        // PLAYLIST sort keeps titles in synced order, which the reveal's expected index depends
        // on. Not remembering the category leaves the initial folder choice to the view model.
        val (profile, source) = runBlocking {
            val profile = db.profileDao().insert(ProfileEntity(name = "P"))
            val id = syncedXtream(profile)
            koin.get<SettingsRepository>().apply {
                setActiveProfile(profile)
                setSortMovies(SettingsRepository.SortMode.PLAYLIST)
                setRememberCategoryMovies(false)
                setMetadataServerUrl(metadata.baseUrl)
                setMetadataMode(MetadataMode.PROVIDER_FIRST)
                setTmdbApiKey("standin-key")
            }
            // Resets the movie section's customisations to empty, so no hidden folder or renamed
            // title affects the rail.
            koin.get<CustomizationStore>().edit(profile, MediaType.MOVIE) { SectionCustomizations() }
            profile to id
        }
        val model = koin.get<MovieViewModel>().also { vm = it }
        // Actions start only once the view model's context reports the new profile.
        until { model.ctx.value.profileId == profile }
        // single() fails the test unless the search finds exactly one Night Chase in the synced
        // source.
        val chase = runBlocking { db.movieDao().searchList("Night Chase", listOf(source), 5).single() }

        model.toggleFavorite(chase)
        // Both the favourite id set and the Favorites rail count must reflect the toggle. A count
        // of 1 shows it is the only favourite.
        until { chase.id in model.favoriteIds.value && model.railCounts.value[LiveKey.Favorites] == 1 }

        // Out of the history with its progress.
        runBlocking {
            // History and progress are written straight to the database, so the view model has to
            // pick them up from its observed flows: 60 000 ms watched of a 6 000 000 ms runtime.
            db.historyDao().record(WatchHistoryEntity(profile, MediaType.MOVIE, chase.id))
            db.progressDao().save(PlaybackProgressEntity(profile, MediaType.MOVIE, chase.id, null, 60_000L, 6_000_000L))
        }
        until { model.railCounts.value[LiveKey.Recent] == 1 && chase.id in model.movieProgress.value }
        model.removeFromHistory(chase.id)
        // Removal must clear both the Recent count, down to 0, and the movie's saved progress.
        until { model.railCounts.value[LiveKey.Recent] == 0 && chase.id !in model.movieProgress.value }

        // The download is handed to the download manager (its worker runs on WorkManager).
        if (!WorkManager.isInitialized()) WorkManager.initialize(app, Configuration.Builder().build())
        model.download(chase)
        // Success is judged by the profile's download rows holding exactly this movie's id, not by
        // the worker finishing.
        until { runBlocking { db.downloadDao().observeForProfile(profile).first() }.map { it.itemId } == listOf(chase.id) }

        // Opened from search: its folder is chosen, with the movie at its place there.
        model.revealMovie(chase)
        until { model.reveal.value != null }
        // The reveal names the movie's own folder, its id and index 1 in that folder. The
        // selection moves to the movie too.
        assertEquals(Reveal(LiveKey.Folder(chase.categoryId!!), chase.id, 1), model.reveal.value)
        assertEquals(chase, model.selectedMovie.value)

        // Its details come from the metadata service; matched again by hand, to the 1987 film.
        model.onMovieFocused(chase)
        // Focusing fetches details, and the metadata server's first match for this title carries
        // the year 2019.
        until { model.selectedMovieMeta.value?.cache?.year == 2019 }
        // Re-matching by name and year must replace the cached entry. Both the year and the
        // overview are checked.
        model.setMovieTmdbName(chase, "Night Chase", 1987)
        until { model.selectedMovieMeta.value?.cache?.year == 1987 }
        assertEquals("A cab driver is drawn into a chase across the city.", model.selectedMovieMeta.value?.cache?.overview)
    }
}
