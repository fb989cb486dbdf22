package tv.own.owntv.features.shell

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tv.own.owntv.AppFixture
import tv.own.owntv.core.database.entity.ChannelEntity
import tv.own.owntv.core.database.entity.ProfileEntity
import tv.own.owntv.core.database.entity.SourceEntity
import tv.own.owntv.core.model.SourceType
import tv.own.owntv.core.repository.SourceRepository
import tv.own.owntv.core.settings.SettingsRepository
import tv.own.owntv.core.settings.StartupChannelRef
import tv.own.owntv.core.settings.StartupMode
import tv.own.owntv.until

/** The channel the shell tunes as it starts, read from the active profile's startup mode. */
@RunWith(RobolectricTestRunner::class)
class ShellStartTest : AppFixture() {
    private val shell = koin.get<ShellViewModel>()
    private val settings = koin.get<SettingsRepository>()
    private val profile = 77L

    @After
    fun close() {
        runBlocking { settings.setStartupMode(profile, StartupMode.HOME) }
        shell.viewModelScope.cancel()
        koin.get<CoroutineScope>().cancel()
    }

    @Test
    fun theStartTunesTheChosenChannelTheLastOneOrNone() = runBlocking {
        val source = db.sourceDao().insert(SourceEntity(name = "X", type = SourceType.M3U, url = "http://127.0.0.1/list.m3u"))
        db.channelDao().insertAll(listOf("a", "b").map { ChannelEntity(sourceId = source, name = it, streamUrl = "http://127.0.0.1/$it", remoteId = it) })
        val b = db.channelDao().snapshotAll(listOf(source), 5).single { it.remoteId == "b" }
        settings.setActiveProfile(profile)
        settings.setLastLiveChannelId(b.id - 1)

        // A row id from before a new sync (or none, after a restore): the channel is found again by its provider id.
        settings.setSpecificStartupChannel(profile, StartupChannelRef(source, "b", "b", vodId = b.id - 1))
        assertEquals(b.id, shell.startupChannelId())
        settings.setStartupMode(profile, StartupMode.LAST_CHANNEL)
        assertEquals(b.id - 1, shell.startupChannelId())
        settings.setStartupMode(profile, StartupMode.HOME)
        assertNull(shell.startupChannelId())
    }

    @Test
    fun aProfileUnderAGenericNameTakesItsPlaylistsNameAsTheShellStarts() {
        // Each profile with its own playlist; only the generic name gives way to the playlist's.
        val (generic, own) = runBlocking {
            listOf("My TV", "Kids").map { name ->
                db.profileDao().insert(ProfileEntity(name = name)).also {
                    koin.get<SourceRepository>().addSource(SourceEntity(name = "Sunny IPTV", type = SourceType.M3U, url = "http://127.0.0.1/list.m3u"), it)
                }
            }
        }
        val started = koin.get<ShellViewModel>()
        until { runBlocking { db.profileDao().getById(generic)?.name } == "Sunny IPTV" }
        assertEquals("Kids", runBlocking { db.profileDao().getById(own)?.name })
        // A generic name with no playlist to give its own shows as the app's.
        runBlocking { settings.setActiveProfile(db.profileDao().insert(ProfileEntity(name = "My TV"))) }
        until { started.profileName.value == "OwnTV" }
        started.viewModelScope.cancel()
    }
}
