/*
 * Exercises subtitle search, download, local files and timing offsets against a local
 * OpenSubtitles-style server, an in-memory Room database and the app's Koin modules under
 * Robolectric. signedIn writes the service settings, signs in through OpenSubtitlesViewModel and
 * sets a movie on SubtitleController; the search tests then drive SubtitleSearchViewModel, and
 * results reads its state once loading ends. The server, database and Koin context are built per
 * test instance and torn down in close. The mutable clock is shared with the server, so a test can
 * move the server's time forward.
 */
package tv.own.owntv.features.subtitles

import tv.own.owntv.drainStores
import tv.own.owntv.until
import androidx.room.Room
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.android.ext.koin.androidContext
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.koin.dsl.module
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import standin.opensubtitles.OpenSubtitlesServer
import tv.own.owntv.core.database.OwnTVDatabase
import tv.own.owntv.core.database.databaseModule
import tv.own.owntv.core.database.entity.EpisodeEntity
import tv.own.owntv.core.database.entity.MovieEntity
import tv.own.owntv.core.database.entity.SeriesEntity
import tv.own.owntv.core.di.coreModule
import tv.own.owntv.core.network.networkModule
import tv.own.owntv.core.settings.SettingsRepository
import tv.own.owntv.core.subtitles.SubtitleController
import tv.own.owntv.core.subtitles.SubtitleRepository
import tv.own.owntv.di.playerModule
import tv.own.owntv.features.settings.OpenSubtitlesViewModel
import tv.own.owntv.features.subtitles.SubtitleSearchViewModel.UiState

@RunWith(RobolectricTestRunner::class)
class SubtitlesTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The server reads this through its now lambda, so adding 120_000 ms carries the clock past
     * the 60_000 ms session set below.
     */
    private var clock = 1_000_000L
    /**
     * Port 0 lets the system pick a free port, read back as server.port. With two downloads a day,
     * the first test's third download must be refused.
     */
    private val server = OpenSubtitlesServer(0, mapOf("viewer" to "secret"), downloadsPerDay = 2, sessionMs = 60_000, now = { clock }).start()
    /**
     * Room rejects queries on the main thread unless this is set, and the tests call into the
     * database from the test thread.
     */
    private val db = Room.inMemoryDatabaseBuilder(app, OwnTVDatabase::class.java).allowMainThreadQueries().build()
    /**
     * Koin is started globally per instance, so close must stop it before the next test starts it
     * again.
     */
    private val koin = startKoin {
        androidContext(app)
        // The last module hands this test's in-memory database to anything that asks Koin for it.
        modules(coreModule, databaseModule, networkModule, playerModule, module { single { db } })
    }.koin
    private val settings = koin.get<SettingsRepository>()
    private val controller = koin.get<SubtitleController>()
    private val movie = MovieEntity(id = 5, sourceId = 1, name = "Night Train", streamUrl = "m")

    /**
     * The server stops last, after the Koin graph and the database that use it are shut down.
     */
    @After
    fun close() { drainStores(); stopKoin(); db.close(); server.stop() }

    /** The service set up in settings, signed in through the account screen's ViewModel, a movie playing. */
    private fun signedIn() {
        // The settings are written before the ViewModels are created, so they see the server URL,
        // key, language and profile.
        runBlocking {
            settings.setOpenSubtitlesServerUrl("http://127.0.0.1:${server.port}")
            settings.setOpenSubtitlesApiKey("key")
            settings.setSubSearchLanguages("de")
            settings.setActiveProfile(1)
        }
        val account = koin.get<OpenSubtitlesViewModel>()
        // A wrong password first checks that a failed sign-in sets signInError and leaves the
        // account signed out.
        account.signIn("viewer", "wrong")
        until(300, 0) { account.signInError.value != null }
        assertFalse(account.account.value.signedIn)
        account.signIn("viewer", "secret")
        until(300, 0) { account.account.value.signedIn }
        // The playing movie gives the search its initial query, "Night Train".
        controller.setMovie(1, movie)
    }

    private fun results(vm: SubtitleSearchViewModel): List<SubtitleSearchViewModel.Result> {
        // If the state settles on an error or a signed-out page instead of results, the cast below
        // throws and fails the test.
        until(300, 0) { vm.state.value !is UiState.Loading }
        return (vm.state.value as UiState.Results).results
    }

    @Test
    fun searchPickDownloadAndShowWithQuota() {
        signedIn()
        val vm = koin.get<SubtitleSearchViewModel>()
        vm.start()
        assertEquals("Night Train", vm.initialQuery)
        // Only "de" comes back because the search languages setting limits the first search.
        assertEquals(listOf("de"), results(vm).map { it.language })
        vm.showAllLanguages()
        val all = results(vm)
        assertEquals(setOf("de", "en"), all.map { it.language }.toSet())

        var applied = false
        // The collector is running before selectResult is called, so the applied event is not
        // missed.
        val job = kotlinx.coroutines.GlobalScope.launchCollect(vm) { applied = true }
        vm.selectResult(all.first { it.language == "en" })
        until(300, 0) { applied }
        job.cancel()
        val shown = controller.active.value!!
        assertTrue(shown.file.readText().contains("The last train leaves at midnight."))
        // One download of the two allowed a day is used, leaving 1.
        assertEquals(SubtitleRepository.Quota(1, "00:00 UTC"), vm.quotaNote.value)
        assertEquals(1, runBlocking { controller.saved("MOVIE") }.size)

        // The second download uses up the day; the third is refused.
        vm.selectResult(all.first { it.language == "de" })
        // The second download brings the remaining count to 0.
        until(300, 0) { vm.quotaNote.value?.remaining == 0 }
        val other = MovieEntity(id = 6, sourceId = 1, name = "Harbour Lights", streamUrl = "h")
        controller.setMovie(1, other)
        // An edited search keeps showing all languages.
        vm.editSearch("Harbour Lights")
        // The wait is for the new title's single result, fileId 201, so the old results are not
        // read.
        until(300, 0) { (vm.state.value as? UiState.Results)?.results?.singleOrNull()?.fileId == 201L }
        vm.selectResult(results(vm).single())
        // A third download in the same day is refused with LIMIT_REACHED.
        until(300, 0) { vm.state.value == UiState.Error(UiState.ErrorKind.LIMIT_REACHED) }
    }

    @Test
    fun anErrorPageFromTheServiceShowsANetworkError() {
        signedIn()
        // The stand-in has nothing under /gateway, so it answers 404 with a web page.
        runBlocking { settings.setOpenSubtitlesServerUrl("http://127.0.0.1:${server.port}/gateway") }
        val vm = koin.get<SubtitleSearchViewModel>()
        vm.start()
        until(300, 0) { vm.state.value !is UiState.Loading }
        // The web-page reply is reported as a network error.
        assertEquals(UiState.Error(UiState.ErrorKind.NETWORK), vm.state.value)
    }

    @Test
    fun anEpisodeOfAShowWithAPercentSignInItsNameGetsItsSearchTitle() {
        controller.setEpisode(1, SeriesEntity(id = 3, sourceId = 1, name = "100% Love"), EpisodeEntity(id = 7, seriesId = 3, seasonNumber = 1, episodeNumber = 2, streamUrl = "e"), null)
        // Season 1 and episode 2 are padded to two digits, and the percent sign stays as written.
        assertEquals("100% Love S01E02", controller.context.value.title)
    }

    @Test
    fun expiredSessionAsksToSignInAgain() {
        signedIn()
        val vm = koin.get<SubtitleSearchViewModel>()
        vm.start()
        val hit = results(vm).first()
        // 120_000 ms is past the 60_000 ms session, so the download is refused as expired.
        clock += 120_000
        vm.selectResult(hit)
        until(300, 0) { vm.state.value == UiState.SignedOut(sessionExpired = true) }
        vm.retry()
        // A retry stays signed out, because the session is still expired.
        until(300, 0) { vm.state.value == UiState.SignedOut(sessionExpired = true) }
    }

    @Test
    fun localFileWithTimingShiftKeptPerItem() = runBlocking {
        controller.setMovie(1, movie)
        val file = kotlin.io.path.createTempFile(suffix = ".srt").toFile().apply { writeText("1\n00:00:01,000 --> 00:00:02,000\nHi\n") }
        controller.applyLocal(file)
        controller.shift(500)
        controller.shift(-200)
        val key = controller.active.value!!.subtitleKey
        // The shifts add up: 500 + (-200) = 300 ms.
        assertEquals(300, controller.active.value!!.offsetMs)

        // Coming back to the item brings the subtitle chosen for it back, with its offset.
        controller.setMovie(1, MovieEntity(id = 6, sourceId = 1, name = "Harbour Lights", streamUrl = "h"))
        controller.restore()
        // The other movie has no subtitle saved for it, so restore leaves none active.
        assertEquals(null, controller.active.value)
        controller.setMovie(1, movie)
        controller.restore()
        assertEquals(SubtitleController.Active(controller.active.value!!.file, key, 300, file.nameWithoutExtension), controller.active.value)
        assertTrue(key.startsWith("local:"))
        val notSubtitle = kotlin.io.path.createTempFile(suffix = ".exe").toFile()
        // A file with an .exe suffix is rejected by applyLocal.
        assertTrue(runCatching { controller.applyLocal(notSubtitle) }.isFailure)
    }

    @Test
    fun autoSearchesInTheAppsLanguage() {
        signedIn()
        runBlocking { settings.setSubSearchLanguages("") }
        val vm = koin.get<SubtitleSearchViewModel>()
        vm.start()
        // With no search languages set, the search falls back to "en".
        assertEquals(listOf("en"), results(vm).map { it.language })
    }

    @Test
    fun aLocalFileLoadedAgainTakesItsCopyWhichStaysWhileAnotherProfileLinksIt() = runBlocking {
        val file = kotlin.io.path.createTempFile(suffix = ".srt").toFile().apply { writeText("1\n00:00:01,000 --> 00:00:02,000\nHi\n") }
        settings.setActiveProfile(1)
        controller.setMovie(1, movie)
        controller.applyLocal(file)
        val copy = controller.active.value!!.file
        controller.setMovie(2, movie)
        controller.applyLocal(file)
        // Loading the same file for profile 2 reuses profile 1's copy instead of making a new one.
        assertEquals(copy, controller.active.value!!.file)

        // Deleting all of profile 1's subtitles leaves profile 2's, and the copy with it.
        controller.deleteAll()
        // Profile 1's links are gone, but the copy stays while profile 2 still links it.
        assertTrue(controller.saved("MOVIE").isEmpty() && copy.exists())
        settings.setActiveProfile(2)
        assertEquals(1, controller.saved("MOVIE").size)
        controller.deleteAll()
        // Once the last profile's link is deleted, the copy is deleted too.
        assertFalse(copy.exists())
    }
}

/**
 * Main.immediate starts the collector at once on the main thread, and the returned Job lets the
 * caller cancel it.
 */
private fun kotlinx.coroutines.CoroutineScope.launchCollect(vm: SubtitleSearchViewModel, onApplied: () -> Unit) =
    launch(kotlinx.coroutines.Dispatchers.Main.immediate) { vm.applied.collect { onApplied() } }
