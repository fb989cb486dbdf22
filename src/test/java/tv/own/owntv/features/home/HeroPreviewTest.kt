package tv.own.owntv.features.home

import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import standin.provider.ProviderServer
import tv.own.owntv.MainActivity
import tv.own.owntv.OwnTVApplication
import tv.own.owntv.all
import tv.own.owntv.core.database.OwnTVDatabase
import tv.own.owntv.core.database.entity.PlaybackProgressEntity
import tv.own.owntv.core.database.entity.ProfileEntity
import tv.own.owntv.core.database.entity.SourceEntity
import tv.own.owntv.core.database.entity.WatchHistoryEntity
import tv.own.owntv.core.model.HomeConfig
import tv.own.owntv.core.model.HomeRow
import tv.own.owntv.core.model.MediaType
import tv.own.owntv.core.model.SourceType
import tv.own.owntv.core.repository.SourceRepository
import tv.own.owntv.core.settings.SettingsRepository
import tv.own.owntv.core.settings.StartupMode
import tv.own.owntv.drainStores
import tv.own.owntv.root
import tv.own.owntv.texts
import tv.own.owntv.until

/**
 * The hero's muted preview on the shell's Home section. A class of its own: the preview's
 * three-second focus timer runs on the real clock, and Compose work left over from another test of
 * the same JVM stops this one redrawing.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi", application = OwnTVApplication::class)
class HeroPreviewTest {
    private val provider = ProviderServer.start(0, File("stubs/standin/provider/data"))
    private val koin = GlobalContext.get()
    private val db = koin.get<OwnTVDatabase>()
    private var started: ActivityController<MainActivity>? = null

    @After
    fun tearDown() {
        drainStores()
        started?.pause()?.stop()?.destroy()
        shadowOf(Looper.getMainLooper()).idle()
        db.close()
        stopKoin()
        provider.stop()
    }

    @Test
    fun aHeroKeptInFocusPlaysItsMutedPreviewUntilFocusMovesOn() {
        runBlocking {
            val profile = db.profileDao().insert(ProfileEntity(name = "P"))
            val repository = koin.get<SourceRepository>()
            val source = repository.addSource(SourceEntity(name = "X", type = SourceType.XTREAM, url = provider.baseUrl(), username = "demo", password = "secret"), profile)
            repository.sync(source)
            val settings = koin.get<SettingsRepository>()
            settings.setActiveProfile(profile)
            settings.setStartupMode(profile, StartupMode.HOME)
            settings.setHeroPreviewEnabled(true)
            settings.updateHomeConfig(profile) { HomeConfig(order = listOf(HomeRow.HERO), hidden = HomeRow.entries.toSet() - HomeRow.HERO) }
            val alpha = db.channelDao().snapshotAll(listOf(source), 10).single { it.name == "Alpha News" }
            db.historyDao().record(WatchHistoryEntity(profile, MediaType.LIVE, alpha.id, watchedAt = 3_000L))
            val film = db.movieDao().searchList("Night Chase", listOf(source), 5).single()
            db.progressDao().save(PlaybackProgressEntity(profile, MediaType.MOVIE, film.id, null, 1_200_000L, 6_000_000L, updatedAt = 2_000L))
            db.historyDao().record(WatchHistoryEntity(profile, MediaType.MOVIE, film.id, watchedAt = 2_000L))
        }
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().also { started = it }.get()
        until(1000) { "Alpha News" in texts(activity) && "Night Chase" in texts(activity) }
        fun card(title: String) = all(root(activity)).last { n ->
            SemanticsActions.RequestFocus in n.config && all(n).any { c -> c.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == title } }
        }
        // After three seconds on the channel's card its live stream opens at the provider, muted.
        card("Alpha News").config[SemanticsActions.RequestFocus].action!!.invoke()
        until(1000) { provider.openStreams() == 1 }
        card("Night Chase").config[SemanticsActions.RequestFocus].action!!.invoke()
        until(1000) { provider.openStreams() == 0 }
    }
}
