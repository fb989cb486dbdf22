/*
 * Checks MoreCountsViewModel and SettingsViewModel as Koin builds them, over an M3U source synced
 * from the fixture's server. Favourites, history and progress are first written straight through
 * the DAOs. The view models' state flows are polled with `until` until counts and lists settle.
 * Removals go through the view models and are verified in those flows and in the progress and
 * tombstone tables. A second test covers PlaybackErrorLog's file together with countErrorLogs.
 */
package tv.own.owntv.features.more

import androidx.lifecycle.viewModelScope
import java.io.File
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tv.own.owntv.AppFixture
import tv.own.owntv.core.customize.CustomizationStore
import tv.own.owntv.core.customize.CustomizeKeys
import tv.own.owntv.core.database.entity.FavoriteEntity
import tv.own.owntv.core.database.entity.PlaybackProgressEntity
import tv.own.owntv.core.database.entity.SourceEntity
import tv.own.owntv.core.database.entity.WatchHistoryEntity
import tv.own.owntv.core.model.MediaType
import tv.own.owntv.features.shell.components.HistoryScope
import tv.own.owntv.core.model.SourceType
import tv.own.owntv.core.repository.SourceRepository
import tv.own.owntv.core.settings.SettingsRepository
import tv.own.owntv.player.PlaybackErrorLog
import tv.own.owntv.until
import tv.own.owntv.features.settings.SettingsViewModel

/** The More hub's counts, favourites page and history page through MoreCountsViewModel as Koin builds it, on a catalogue synced from the provider stand-in. */
@RunWith(RobolectricTestRunner::class)
class MoreHubTest : AppFixture() {
    /**
     * Kept in a field so close can cancel its scope, since Koin creates it outside any
     * ViewModelStore.
     */
    private var vm: MoreCountsViewModel? = null
    private var settingsVm: SettingsViewModel? = null

    /**
     * Runs even after a failed assertion, so neither view model's coroutines outlive the test.
     */
    @After
    fun close() {
        vm?.viewModelScope?.cancel()
        settingsVm?.viewModelScope?.cancel()
    }

    @Test
    fun countsListsAndRemovesFavouritesAndHistoryOfTheActiveProfile() {
        // Yields the first two channels, the single movie matching "fast" and the single series
        // matching "river"; `single()` fails if the search finds any other count.
        val (channels, movie, series) = runBlocking {
            val repository = koin.get<SourceRepository>()
            // An m3u_plus playlist URL on the fixture server with credentials in the query.
            val url = "${server.baseUrl()}/get.php?username=demo&password=secret&type=m3u_plus"
            val id = repository.addSource(SourceEntity(name = "Demo", type = SourceType.M3U, url = url), profileId = 1L)
            repository.sync(id)
            koin.get<SettingsRepository>().setActiveProfile(1L)
            // Clears hidden live items the customisation store may still hold from an earlier
            // test.
            koin.get<CustomizationStore>().edit(1L, MediaType.LIVE) { it.copy(hiddenItems = emptyMap()) }
            Triple(db.channelDao().snapshotAll(listOf(id), 2), db.movieDao().searchList("fast", listOf(id), 1).single(),
                db.seriesDao().searchList("river", listOf(id), 1).single())
        }
        runBlocking {
            // Two live favourites and one movie favourite, expected back as TypeCounts(2, 1, 0).
            channels.forEach { db.favoriteDao().add(FavoriteEntity(1L, MediaType.LIVE, it.id)) }
            db.favoriteDao().add(FavoriteEntity(1L, MediaType.MOVIE, movie.id))
            // One history row per type, each with a different watchedAt; only the movie gets
            // progress here, 30 s of 120 s.
            db.historyDao().record(WatchHistoryEntity(1L, MediaType.LIVE, channels[0].id, watchedAt = 1_000L))
            db.historyDao().record(WatchHistoryEntity(1L, MediaType.MOVIE, movie.id, watchedAt = 2_000L))
            db.historyDao().record(WatchHistoryEntity(1L, MediaType.SERIES, series.id, watchedAt = 3_000L))
            db.progressDao().save(PlaybackProgressEntity(1L, MediaType.MOVIE, movie.id, positionMs = 30_000L, durationMs = 120_000L))
            // A hidden channel stays counted but leaves the favourites page.
            koin.get<CustomizationStore>().setItemHidden(1L, MediaType.LIVE, CustomizeKeys.channel(channels[1]), true)
        }
        // Built only after the data is written; `also` stores it in the field that the local name
        // shadows.
        val vm = koin.get<MoreCountsViewModel>().also { vm = it }

        // Both live favourites count even though one is hidden; history holds one of each type.
        until { vm.favorites.value == TypeCounts(2, 1, 0) && vm.history.value == TypeCounts(1, 1, 1) }
        assertEquals(1, vm.playlistCount.value)
        until { vm.favouriteLists.value.movies.isNotEmpty() }
        // The hidden channel is dropped from the page's list, leaving only the first channel.
        assertEquals(listOf(channels[0].id), vm.favouriteLists.value.live.map { it.id })
        until { vm.historyLists.value.series.isNotEmpty() }
        val watched = vm.historyLists.value.movies.single()
        assertEquals(30_000L to 120_000L, watched.positionMs to watched.durationMs)
        assertEquals(channels[0], vm.historyLists.value.live.single().channel)

        // Removing the movie entry drops its history row, giving TypeCounts(1, 0, 1), and deletes
        // its progress row too.
        vm.removeFromHistory(watched)
        until { vm.history.value == TypeCounts(1, 0, 1) && vm.historyLists.value.movies.isEmpty() }
        assertNull(runBlocking { db.progressDao().get(1L, MediaType.MOVIE, movie.id) })

        // Clearing live history takes the live progress and leaves the series'; clearing all takes the rest. Each row
        // leaves a removal record, so a restore or a local sync does not bring it back.
        runBlocking { listOf(MediaType.LIVE to channels[0].id, MediaType.SERIES to series.id).forEach { (t, id) -> db.progressDao().save(PlaybackProgressEntity(1L, t, id, positionMs = 1_000L, durationMs = 0L)) } }
        // Stored in the field so close cancels its scope as well.
        val settings = koin.get<SettingsViewModel>().also { settingsVm = it }
        // The LIVE scope must clear live history and live progress, and leave the series progress
        // saved just above.
        settings.clearWatchHistory(1L, HistoryScope.LIVE)
        until { vm.history.value == TypeCounts(0, 0, 1) && runBlocking { db.progressDao().get(1L, MediaType.LIVE, channels[0].id) } == null }
        assertNotNull(runBlocking { db.progressDao().get(1L, MediaType.SERIES, series.id) })
        // ALL then clears the remaining series history and its progress.
        settings.clearWatchHistory(1L, HistoryScope.ALL)
        until { vm.history.value == TypeCounts(0, 0, 0) && runBlocking { db.progressDao().get(1L, MediaType.SERIES, series.id) } == null }
        // Tombstones of kind "his" use TYPE:id identities. All three removals appear, including
        // the movie removed earlier through removeFromHistory.
        val removed = runBlocking { db.tombstoneDao().getAllOnce() }.filter { it.kind == "his" }.map { it.identity }.toSet()
        assertEquals(setOf("MOVIE:${movie.id}", "LIVE:${channels[0].id}", "SERIES:${series.id}"), removed)
    }

    @Test
    fun errorLogCountsEntriesWithAReportsSnapshotAsOne() {
        // Starts from an empty log, so the count is exactly the two reports below.
        File(app.filesDir, "playback_errors.log").delete()
        // Its snapshot spans two lines yet must count as one entry.
        PlaybackErrorLog.report(app, "exo", true, "Alpha News", "state=BUFFERING\nbitrate=0")
        PlaybackErrorLog.report(app, "mpv", false, null, "state=IDLE")
        assertEquals(2, runBlocking { countErrorLogs(app) })
        // Entries come back in write order, so the last entry's last line is the second report's
        // snapshot.
        assertEquals("state=IDLE", PlaybackErrorLog.read(app).last().lines().last())
    }
}
