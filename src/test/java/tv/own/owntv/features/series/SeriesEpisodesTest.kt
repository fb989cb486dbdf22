/*
 * Tests SeriesViewModel as Koin builds it on top of AppFixture, with the catalogue synced from the
 * provider server and metadata pointed at the fixture's metadata server. synced prepares a fresh
 * profile and fixed settings; each test then opens River Town and waits on the ViewModel's flows.
 * The tests cover season and episode order, metadata loading, the image the page requests, key
 * handling in the long-press menu, resume and auto-play through OwnTVPlayer, favourites and
 * history, and an episode download run through WorkManager with the app's worker factory. The
 * ViewModel's scope is cancelled after each test so its coroutines stop.
 */
package tv.own.owntv.features.series

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import coil3.ImageLoader
import coil3.SingletonImageLoader
import coil3.intercept.Interceptor
import coil3.request.ImageResult
import java.util.concurrent.CopyOnWriteArrayList
import org.robolectric.Robolectric
import tv.own.owntv.ui.components.InAppToastState
import androidx.lifecycle.viewModelScope
import java.io.File
import kotlinx.coroutines.cancel
import android.os.Looper
import android.os.SystemClock
import android.view.KeyEvent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import java.time.Duration
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowViewRootImpl
import tv.own.owntv.all
import tv.own.owntv.composeRoots
import tv.own.owntv.root
import tv.own.owntv.windowNodes
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tv.own.owntv.AppFixture
import tv.own.owntv.core.customize.CustomizationStore
import tv.own.owntv.core.customize.SectionCustomizations
import tv.own.owntv.core.database.entity.ProfileEntity
import tv.own.owntv.core.metadata.MetadataMode
import tv.own.owntv.core.model.MediaType
import tv.own.owntv.core.settings.SettingsRepository
import tv.own.owntv.until
import kotlinx.coroutines.launch
import tv.own.owntv.core.database.entity.PlaybackProgressEntity
import tv.own.owntv.core.repository.SeriesRepository
import tv.own.owntv.player.OwnTVPlayer
import androidx.work.Configuration
import androidx.work.impl.WorkManagerImpl
import tv.own.owntv.core.model.DownloadStatus
import tv.own.owntv.core.sync.work.KoinWorkerFactory

/** An open series through SeriesViewModel as Koin builds it, with the provider and metadata stand-ins. */
@RunWith(RobolectricTestRunner::class)
class SeriesEpisodesTest : AppFixture() {
    /**
     * Holds whichever ViewModel the test obtained, so close can cancel its scope; it stays null if
     * the test never got one.
     */
    private var vm: SeriesViewModel? = null

    @After
    fun close() { vm?.viewModelScope?.cancel() }


    /**
     * Set by synced; -1 until then.
     */
    private var profile = -1L

    /** The provider's catalogue synced for a new profile, with the metadata stand-in. */
    private fun synced(): Long = runBlocking {
        // A new profile per test, so progress, favourites and history start empty for it.
        profile = db.profileDao().insert(ProfileEntity(name = "P"))
        val id = syncedXtream(profile)
        // Fixes the settings the tests depend on: playlist sort keeps the provider's order,
        // auto-play next drives the play-on checks, and the in-app player is used for series.
        koin.get<SettingsRepository>().apply {
            setActiveProfile(profile)
            setMetadataServerUrl(metadata.baseUrl)
            setMetadataMode(MetadataMode.PROVIDER_FIRST)
            setTmdbApiKey("standin-key")
            setRememberCategorySeries(false)
            setSortSeries(SettingsRepository.SortMode.PLAYLIST)
            setAutoPlayNext(true)
            setExternalPlayerSeries(false)
        }
        // Resets this profile's series customisations to empty defaults.
        koin.get<CustomizationStore>().edit(profile, MediaType.SERIES) { SectionCustomizations() }
        id
    }

    @Test
    fun openingASeriesListsTheSeasonEpisodesWithTheirMetadata() {
        val source = synced()
        val model = koin.get<SeriesViewModel>().also { vm = it }
        // Searches with a limit of 5; single asserts exactly one match.
        val river = runBlocking { db.seriesDao().searchList("River Town", listOf(source), 5).single() }
        model.openSeries(river)
        until { model.selectedSeason.value == 1 && model.seasonEpisodes.value.size == 2 }
        assertEquals(listOf("Pilot", "The Bridge"), model.seasonEpisodes.value.map { it.title })
        // Newest first, for this series.
        model.setSeriesOrder(SeriesViewModel.SeriesOrder(seasonsDesc = true, episodesDesc = true))
        until { model.seasons.value == listOf(2, 1) && model.seasonEpisodes.value.map { it.title } == listOf("The Bridge", "Pilot") }

        // The cached metadata first (none yet), then the season fetched from the metadata stand-in.
        until { model.episodeMeta.value.size == 2 }
        // getValue throws if an episode has no metadata entry, so this also checks that every
        // shown episode got one.
        val meta = model.seasonEpisodes.value.map { model.episodeMeta.value.getValue(it.id) }
        assertEquals(listOf(2018, 2018), meta.map { it.year })

        model.selectSeason(2)
        // Switching to season 2 must reload metadata for its single episode, so the keys must
        // equal exactly that season's ids.
        until { model.episodeMeta.value.keys == model.seasonEpisodes.value.map { it.id }.toSet() && model.seasonEpisodes.value.size == 1 }
    }

    @Test
    fun theOpenSeriesPageShowsAnEpisodeStillAsItsStage() {
        val source = synced()
        val model = koin.get<SeriesViewModel>().also { vm = it }
        val river = runBlocking { db.seriesDao().searchList("River Town", listOf(source), 5).single() }
        // The images the screen asks for, as coil hands them on.
        val asked = CopyOnWriteArrayList<String>()
        // Replaces coil's singleton loader with one whose interceptor records each requested data
        // value before passing the request on.
        SingletonImageLoader.setUnsafe(ImageLoader.Builder(app).components {
            add(object : Interceptor {
                override suspend fun intercept(chain: Interceptor.Chain): ImageResult { asked += "${chain.request.data}"; return chain.proceed() }
            })
        }.build())
        try {
            model.openSeries(river)
            Robolectric.buildActivity(ComponentActivity::class.java).setup().also { started = it }.get()
                .setContent { SeriesScreen(model, {}, InAppToastState()) }
            // Behind the page, the first episode's still at the stage's size (its row asks for w300).
            until { asked.any { "/w780/still_" in it } }
        } finally {
            // Reset in finally, so later tests get coil's default loader even if this one fails.
            SingletonImageLoader.reset()
        }
    }

    @Test
    fun theHeldOkThatOpensAnEpisodeMenuChoosesNothingThere() {
        val source = synced()
        val model = koin.get<SeriesViewModel>().also { vm = it }
        model.openSeries(runBlocking { db.seriesDao().searchList("River Town", listOf(source), 5).single() })
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().also { started = it }.get()
        activity.setContent { SeriesScreen(model, {}, InAppToastState()) }
        // Finds the last node with a long-click action whose subtree shows "1. Pilot", which is
        // the pilot's row.
        val pilot = { all(root(activity)).lastOrNull { n -> n.config.getOrNull(SemanticsActions.OnLongClick) != null && "1. Pilot" in all(n).flatMap { c -> c.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } } } }
        until { pilot() != null }
        // Invokes the long click directly, as a held OK would, to open the episode menu.
        pilot()!!.config[SemanticsActions.OnLongClick].action!!.invoke()
        val menuShown = { windowNodes().any { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == "Download" } } }
        until { menuShown() }
        // The menu's window takes the keys, as on a device: the hold's repeats and release reach it.
        val menu = composeRoots().last().view
        // Giving that window focus lets its view root deliver the queued key events.
        Shadow.extract<ShadowViewRootImpl>(menu.viewRootImpl).callWindowFocusChanged(true)
        val down = SystemClock.uptimeMillis()
        // Two repeated downs, with repeat counts 1 and 2, keep the first down time, and an up
        // follows: the tail of a held key that began before the menu opened.
        listOf(1, 2).forEach { menu.viewRootImpl.enqueueInputEvent(KeyEvent(down, down, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER, it)) }
        menu.viewRootImpl.enqueueInputEvent(KeyEvent(down, SystemClock.uptimeMillis(), KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER, 0))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        // They press nothing there: the menu stays open, and nothing downloads.
        assertEquals(true, menuShown())
        // No download entries means no menu action ran.
        assertEquals(emptyMap<Long, Any>(), model.episodeDownloads.value)
    }

    @Test
    fun browsesOpensOnTheSeasonToContinuePlaysOnThroughEpisodesAndSeasonsFavouritesAndLeavesTheHistory() {
        val source = synced()
        val model = koin.get<SeriesViewModel>().also { vm = it }
        val player = koin.get<OwnTVPlayer>()
        // The Drama rail item must show up and hold two series before the test browses.
        until { model.railItems.value.any { it.label == "Drama" } }
        val drama = model.railItems.value.first { it.label == "Drama" }.key
        until { model.folderCounts.value[drama] == 2 }

        // Floods (season 2) was watched last: the series opens on season 2.
        val river = runBlocking { db.seriesDao().searchList("River Town", listOf(source), 5).single() }
        // loadEpisodes fetches the episodes first so their rows exist; the rows are then keyed by
        // title.
        val eps = runBlocking { koin.get<SeriesRepository>().loadEpisodes(river); db.seriesDao().episodesOnce(river.id) }.associateBy { it.title }
        // 300 000 of 2 400 000 ms watched on Floods makes season 2 the one to continue.
        runBlocking { db.progressDao().save(PlaybackProgressEntity(profile, MediaType.EPISODE, eps.getValue("Floods").id, river.id, 300_000L, 2_400_000L)) }
        // Progress for episode id 9 999, which the provider does not list.
        runBlocking { db.progressDao().save(PlaybackProgressEntity(profile, MediaType.EPISODE, 9_999L, river.id, 1_000L, 2_400_000L, 1)) }
        model.openSeries(river)
        until { model.selectedSeason.value == 2 }
        // The progress of an episode the provider no longer lists went as the series opened.
        assertEquals(null, runBlocking { db.progressDao().get(profile, MediaType.EPISODE, 9_999L) })

        try {
            // The pilot resumes where asked; at its end the next episode plays, after the season's last the next season's first.
            model.viewModelScope.launch { model.playEpisode(river.id, eps.getValue("Pilot").id, 90_000L) }
            until { player.currentMeta.value.subtitle == "Pilot" }
            assertEquals(90_000L, player.load.pendingSeekMs)
            // Signals the end of playback, so auto-play moves to the next episode.
            player.onExoEnded()
            until { player.currentMeta.value.subtitle == "The Bridge" }
            // Ending the pilot marks its saved progress as completed.
            until { runBlocking { db.progressDao().get(profile, MediaType.EPISODE, eps.getValue("Pilot").id) }?.completed == true }
            player.onExoEnded()
            // After season 1's last episode, season 2's first plays from the start: pendingSeekMs
            // is 0 even though Floods has saved progress.
            until { player.currentMeta.value.subtitle == "Floods" && player.load.pendingSeekMs == 0L }

            model.toggleFavorite(river)
            until { river.id in model.favoriteIds.value }
            val history = { runBlocking { db.historyDao().getForProfileType(profile, MediaType.SERIES) }.map { it.contentId } }
            // The series is in the profile's history after its episodes played.
            assertEquals(listOf(river.id), history())
            model.removeFromHistory(river.id)
            until { history().isEmpty() }
        } finally {
            // The player is stopped in finally, so it is not left playing after a failed
            // assertion.
            player.stop()
        }
    }

    @Test
    fun anEpisodeDownloadsFromTheProviderAndShowsInTheSeriesDownloads() {
        // WorkManager builds the download worker as the app configures it.
        for (field in listOf("sDelegatedInstance", "sDefaultInstance")) {
            // Clears WorkManagerImpl's static instances by reflection, because initialize throws
            // if WorkManager is already set up.
            WorkManagerImpl::class.java.getDeclaredField(field).apply { isAccessible = true }.set(null, null)
        }
        WorkManagerImpl.initialize(app, Configuration.Builder().setWorkerFactory(KoinWorkerFactory()).build())
        val source = synced()
        val model = koin.get<SeriesViewModel>().also { vm = it }
        val river = runBlocking { db.seriesDao().searchList("River Town", listOf(source), 5).single() }
        model.openSeries(river)
        // Also waits until the ViewModel's context carries the test's profile, so the download is
        // recorded under it.
        until { model.seasonEpisodes.value.size == 2 && model.ctx.value.profileId == profile }
        val pilot = model.seasonEpisodes.value.first { it.title == "Pilot" }
        model.downloadEpisode(river, pilot)
        // Waits until the pilot's download entry reports COMPLETED.
        until(500) { model.episodeDownloads.value[pilot.id]?.status == DownloadStatus.COMPLETED }
        val file = File(model.episodeDownloads.value.getValue(pilot.id).filePath)
        // The downloaded file must exist with content.
        assertEquals(true, file.length() > 0)
    }
}
