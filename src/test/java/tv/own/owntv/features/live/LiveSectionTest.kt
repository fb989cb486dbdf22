package tv.own.owntv.features.live

import tv.own.owntv.AppFixture
import tv.own.owntv.until
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tv.own.owntv.core.database.entity.SourceEntity
import tv.own.owntv.core.live.LiveKey
import tv.own.owntv.core.model.MediaType
import tv.own.owntv.core.model.SourceType
import tv.own.owntv.core.repository.SourceRepository
import tv.own.owntv.core.settings.SettingsRepository
import tv.own.owntv.core.customize.CustomizationStore
import tv.own.owntv.core.customize.SectionCustomizations
import tv.own.owntv.core.customize.CustomizeKeys
import tv.own.owntv.player.DirectTuneResult
import tv.own.owntv.player.OwnTVPlayer
import tv.own.owntv.core.database.entity.EpgProgrammeEntity
import tv.own.owntv.core.database.entity.RecordingEntity
import tv.own.owntv.core.model.RecordingStatus
import tv.own.owntv.core.model.MediaType.LIVE
import kotlinx.coroutines.launch

/** The live section through LiveViewModel as Koin builds it, on a catalogue synced from the provider stand-in. */
@RunWith(RobolectricTestRunner::class)
class LiveSectionTest : AppFixture() {
    private fun synced(): LiveViewModel {
        runBlocking {
            val repository = koin.get<SourceRepository>()
            val id = repository.addSource(SourceEntity(name = "X", type = SourceType.XTREAM, url = server.baseUrl(), username = "demo", password = "secret", catchupTimezone = "Europe/London"), profileId = 1L)
            repository.sync(id)
            koin.get<SettingsRepository>().apply {
                setActiveProfile(1L)
                setCatchupTimezone(SettingsRepository.CatchupTimezone.PROVIDER)
                setTimeshiftEnabled(false)
                setLiveRewindStepSec(30)
                setRememberCategoryLive(false)
            }
            // The customisation store outlives a test in this JVM: nothing hidden or renamed from another one.
            koin.get<CustomizationStore>().edit(1L, MediaType.LIVE) { SectionCustomizations() }
        }
        return koin.get<LiveViewModel>()
    }

    @Test
    fun browsesTheRailWithCountsFavouritesAChannelMarksARecordingAndTunesByNumberAndZapsInItsCategory() {
        val vm = synced()
        until { vm.railItems.value.any { it.key is LiveKey.Folder } && vm.railCounts.value[LiveKey.All] == 5 }
        val news = vm.railItems.value.first { it.label == "News" }.key as LiveKey.Folder
        until { vm.railCounts.value[news] == 3 }

        val alpha = runBlocking { db.channelDao().snapshotAll(vm.ctx.value.sourceIds, 10) }.first { it.name == "Alpha News" }
        vm.toggleFavorite(alpha)
        until { alpha.id in vm.favoriteIds.value && vm.railCounts.value[LiveKey.Favorites] == 1 }
        // A channel being recorded carries the red dot.
        runBlocking {
            db.recordingDao().upsert(RecordingEntity(profileId = 1, sourceId = alpha.sourceId, channelId = alpha.id, channelName = alpha.name, streamUrl = alpha.streamUrl,
                title = "Now", programmeStartMs = 0, programmeStopMs = 1, startMs = 0, stopMs = 1, status = RecordingStatus.RECORDING))
        }
        until { vm.recordingChannelIds.value == setOf(alpha.id) }

        vm.selectKey(news)
        val zap = runBlocking { vm.buildZapList(alpha) }
        assertEquals(listOf("Alpha News", "Beta News HD", "City Live"), zap.map { it.name })

        // Renamed and hidden as the profile customised them.
        val city = zap.last()
        runBlocking {
            koin.get<CustomizationStore>().edit(1L, MediaType.LIVE) {
                SectionCustomizations(itemNames = mapOf(CustomizeKeys.channel(alpha) to "Alpha One"), hiddenItems = mapOf(CustomizeKeys.channel(city) to city.name))
            }
        }
        until { vm.custom.value.hiddenItems.isNotEmpty() }
        assertEquals(listOf("Alpha One", "Beta News HD"), runBlocking { vm.buildZapList(alpha) }.map { it.name })
        // The counts leave out what the lists leave out: City hidden, then Beta moved out of News.
        until { vm.railCounts.value[LiveKey.All] == 4 && vm.railCounts.value[news] == 2 }
        val moved = CustomizeKeys.channel(zap[1]) to vm.folderContextKeys.value.getValue(news.id)
        runBlocking { koin.get<CustomizationStore>().edit(1L, MediaType.LIVE) { it.copy(movedFromOrigin = mapOf(moved)) } }
        until { vm.railCounts.value[LiveKey.All] == 4 && vm.railCounts.value[news] == 1 }

        val goal = runBlocking { vm.tuneByNumber(104) }
        assertTrue(goal is DirectTuneResult.Tuned && goal.info.name == "Goal TV")
        assertEquals(DirectTuneResult.NotFound(99), runBlocking { vm.tuneByNumber(99) })
        // Koin hands out the view model outside any store: stop its work before the next test.
        vm.viewModelScope.cancel()
    }

    @Test
    fun previewTunesZapsRecallsRecordsTheWatchRecoversAStallAndPlaysTheArchiveOrToasts() {
        val vm = synced()
        val player = koin.get<OwnTVPlayer>()
        until { vm.ctx.value.sourceIds.isNotEmpty() }
        val all = runBlocking { db.channelDao().snapshotAll(vm.ctx.value.sourceIds, 10) }
        val (alpha, beta) = all.first { it.name == "Alpha News" } to all.first { it.name == "Beta News HD" }
        var toasts = 0
        vm.viewModelScope.launch { vm.catchupUnavailable.collect { toasts++ } }
        try {
            // The tile's preview, then full screen on the main player; the watch counts only after 5 s.
            vm.preview(beta)
            until { vm.liveOnExo.value && vm.selected.value == beta }
            vm.watch(beta, emptyList())
            until(rounds = 50, stepMs = 0) { player.currentUrl == beta.streamUrl && !vm.liveOnExo.value }
            val history = { runBlocking { db.historyDao().getForProfileType(1L, LIVE) }.map { it.contentId } }
            assertEquals(emptyList<Long>(), history())
            until { history() == listOf(beta.id) }

            // The player gives up on the stream (its end, or its reconnects spent): the session opens it again.
            player.stop()
            player.reportLiveStall()
            until { player.currentUrl == beta.streamUrl }

            // Zap down the folder to City Live, recall goes back to Beta.
            vm.zap(1)
            until { player.currentUrl == all.first { it.name == "City Live" }.streamUrl }
            vm.previousChannel()
            until { player.currentUrl == beta.streamUrl && vm.previousLiveChannel.value?.name == "City Live" }

            // Beta has no archive: a toast. Alpha's programme plays from the Xtream timeshift URL, in the provider's time zone.
            val prog = EpgProgrammeEntity(sourceId = alpha.sourceId, epgChannelId = "alpha.news", startMs = 1_782_900_000_000L, stopMs = 1_782_903_600_000L, title = "Morning")
            vm.playCatchupProgramme(beta, prog)
            until { toasts == 1 }
            vm.playCatchupProgramme(alpha, prog)
            until { vm.catchupProgramme.value == prog }
            assertEquals("${server.baseUrl()}/timeshift/demo/secret/60/2026-07-01:11-00/101.ts", player.currentUrl)
            // Its engine pin is the catch-up's own, apart from the live channel's.
            assertEquals("${alpha.sourceId}:CATCHUP:${alpha.remoteId}", player.currentMeta.value.pinKey)
            // The programme plays to its end: the channel goes on live.
            player.onExoEnded()
            until { vm.catchupProgramme.value == null && player.currentUrl == alpha.streamUrl }

            // A time picked by hand: the archive from there, anchored on the whole minute.
            var anchored = 0L
            vm.viewModelScope.launch { anchored = vm.loadArchiveStream(alpha, 1_782_900_030L, 1) }
            until { anchored == 1_782_900_000_000L }
            assertTrue(player.currentUrl!!.endsWith("/2026-07-01:11-00/101.ts") && vm.liveOffsetSec.value > 0)

            // Timeshift: rewind a step, jump back 10 minutes, scrub, then back to live.
            vm.goToLive()
            until { player.currentUrl == alpha.streamUrl && vm.liveOffsetSec.value == 0 }
            vm.rewindLive()
            until { vm.liveOffsetSec.value == 30 && "/timeshift/" in player.currentUrl.orEmpty() }
            vm.jumpBackTo(10)
            until { vm.liveOffsetSec.value == 600 }
            vm.forwardLive()
            until { vm.liveOffsetSec.value == 570 }
            vm.goToLive()
            until { vm.liveOffsetSec.value == 0 && player.currentUrl == alpha.streamUrl }
        } finally {
            vm.stop()
            vm.viewModelScope.cancel()
        }
    }

    @Test
    fun aSecondPlaylistBadgesItsChannelsAndItsStalkerArchiveThatStallsReopensOnAFreshLink() {
        val vm = synced()
        val player = koin.get<OwnTVPlayer>()
        val alpha = runBlocking {
            val repository = koin.get<SourceRepository>()
            val id = repository.addSource(SourceEntity(name = "S", type = SourceType.STALKER, url = server.baseUrl() + "/stalker_portal/c/", mac = "00:1a:79:00:00:01"), profileId = 1L)
            repository.sync(id)
            db.channelDao().snapshotAll(listOf(id), 10).first { it.name == "Alpha News" }
        }
        // With a second live playlist each channel carries its playlist's badge.
        until { vm.playlistMarks.value.keys == vm.ctx.value.sourceIds.toSet() && vm.playlistMarks.value.size == 2 }
        val prog = EpgProgrammeEntity(sourceId = alpha.sourceId, epgChannelId = "alpha.news", startMs = 1_782_900_000_000L, stopMs = 1_782_903_600_000L, title = "Morning")
        try {
            vm.playCatchupProgramme(alpha, prog)
            until { "/timeshift/demo/secret/60/1782900000/101.ts" in player.currentUrl.orEmpty() }
            val first = player.currentUrl
            // The archive stands still: it reopens on a link the portal gives afresh, not on the spent one.
            player.triggerHardReset()
            until { player.currentUrl != first && "/timeshift/" in player.currentUrl.orEmpty() }
        } finally {
            vm.stop()
            vm.viewModelScope.cancel()
        }
    }
}
