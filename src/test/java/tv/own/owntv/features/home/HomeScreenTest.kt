/*
 * Drives MainActivity through HomeShellFixture.home, which writes rows, settings and catalogue
 * data before the activity starts. Each test then acts through Compose semantics actions. It
 * checks the outcome on the OwnTVPlayer from Koin, on Robolectric's record of started activities,
 * or on the texts of every window. Each step waits with until, because the screen loads
 * asynchronously. Several tests find a card as the last clickable node drawn before its title
 * text. The trailer test reaches the WebView's JavaScript bridge and the window list by
 * reflection.
 */
package tv.own.owntv.features.home

import android.net.ConnectivityManager
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import android.webkit.WebView
import androidx.activity.ComponentActivity
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayerBridge
import kotlinx.coroutines.flow.first
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.util.ReflectionHelpers
import tv.own.owntv.OwnTVApplication
import tv.own.owntv.all
import tv.own.owntv.click
import tv.own.owntv.core.database.entity.FavoriteEntity
import tv.own.owntv.core.database.entity.PlaybackProgressEntity
import tv.own.owntv.core.database.entity.WatchHistoryEntity
import tv.own.owntv.core.metadata.MetadataMode
import tv.own.owntv.core.model.HomeRow
import tv.own.owntv.core.model.MediaType
import tv.own.owntv.core.repository.EpgRepository
import tv.own.owntv.core.repository.SeriesRepository
import tv.own.owntv.core.settings.SettingsRepository
import tv.own.owntv.core.trending.TrendingRepository
import tv.own.owntv.player.OwnTVPlayer
import tv.own.owntv.root
import tv.own.owntv.texts
import tv.own.owntv.until
import tv.own.owntv.windowNodes

/** The shell's Home section as the app starts it, on a catalogue synced from the provider stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi", application = OwnTVApplication::class)
class HomeScreenTest : HomeShellFixture() {
    /**
     * Resolved from the same Koin the app uses, so its currentUrl and position show what the app
     * played.
     */
    private val player = koin.get<OwnTVPlayer>()

    /**
     * Counts exact matches, because the title in front of the hero shows twice: once on the banner
     * and once on its card.
     */
    private fun ComponentActivity.count(text: String) = texts(this).count { it == text }

    /**
     * Texts of every window, not only the activity's, so dialogs and the trailer player, which sit
     * in windows of their own, are included.
     */
    private fun windowTexts() = windowNodes().flatMap { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } }

    @Test
    fun theHeroShowsTheTitleInFrontAndMovesWithFocus() {
        // The episode is watched at 2000 and the movie at 3000. The movie is newer, so it opens in
        // front, and River Town appears only on its card.
        val activity = home(HomeRow.HERO) {
            val film = movie("Night Chase")
            val river = db.seriesDao().searchList("River Town", listOf(source), 5).single()
            // The result of loadEpisodes is discarded. The pilot is the first episode in the first
            // emission of episodesBySeries once the episodes are stored.
            val pilot = koin.get<SeriesRepository>().loadEpisodes(river).let { db.seriesDao().episodesBySeries(river.id).first() }.first()
            db.progressDao().save(PlaybackProgressEntity(profile, MediaType.EPISODE, pilot.id, river.id, 600_000L, 2_400_000L, updatedAt = 2_000L))
            db.historyDao().record(WatchHistoryEntity(profile, MediaType.EPISODE, pilot.id, watchedAt = 2_000L))
            db.progressDao().save(PlaybackProgressEntity(profile, MediaType.MOVIE, film.id, null, 1_200_000L, 6_000_000L, updatedAt = 3_000L))
            db.historyDao().record(WatchHistoryEntity(profile, MediaType.MOVIE, film.id, watchedAt = 3_000L))
        }
        // The newest stands in front: on the banner and on its card.
        until(1000) { activity.count("Night Chase") == 2 && activity.count("River Town") == 1 }
        focusCard(activity, "River Town")
        // Focusing River Town's card brings it onto the banner, so the two counts swap and its
        // episode line appears.
        until { activity.count("River Town") == 2 && activity.count("Night Chase") == 1 && "S1E1 · Pilot" in texts(activity) }
    }

    @Test
    fun continueWatchingResumesTheMovieWhereItStopped() {
        val activity = home(HomeRow.CONTINUE_MOVIES) {
            val night = movie("Night Chase")
            db.progressDao().save(PlaybackProgressEntity(profile, MediaType.MOVIE, night.id, null, 1_200_000L, 6_000_000L, updatedAt = 3_000L))
            db.historyDao().record(WatchHistoryEntity(profile, MediaType.MOVIE, night.id, watchedAt = 3_000L))
        }
        until(1000) { "Night Chase" in texts(activity) }
        // A poster's title sits below its card: the card is the clickable drawn before it.
        val nodes = all(root(activity))
        // Index of the first node carrying the title text. The card is searched only among the
        // nodes before it.
        val title = nodes.indexOfFirst { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == "Night Chase" } }
        nodes.take(title).last { SemanticsActions.OnClick in it.config }.config[SemanticsActions.OnClick].action!!.invoke()
        val url = movie("Night Chase").streamUrl
        // Expects playback to resume at the saved 1_200_000 ms, 20 minutes into the 6_000_000 ms
        // (100-minute) movie.
        until { player.currentUrl == url && player.position.value == 1_200_000L }
    }

    @Test
    fun continueWatchingWithTheExternalPlayerChosenHandsTheMovieToItAndOpensNoPlayer() {
        val activity = home(HomeRow.CONTINUE_MOVIES) {
            // Set inside prepare, so the choice is stored before MainActivity starts.
            koin.get<SettingsRepository>().setExternalPlayerMovies(true)
            db.progressDao().save(PlaybackProgressEntity(profile, MediaType.MOVIE, movie("Night Chase").id, null, 1_200_000L, 6_000_000L, updatedAt = 3_000L))
            db.historyDao().record(WatchHistoryEntity(profile, MediaType.MOVIE, movie("Night Chase").id, watchedAt = 3_000L))
        }
        until(1000) { "Night Chase" in texts(activity) }
        val nodes = all(root(activity))
        val title = nodes.indexOfFirst { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == "Night Chase" } }
        nodes.take(title).last { SemanticsActions.OnClick in it.config }.config[SemanticsActions.OnClick].action!!.invoke()
        val url = movie("Night Chase").streamUrl
        // Robolectric records the started intent instead of running it. Its data must be the
        // movie's stream URL, and the in-app player must not hold that URL.
        until { shadowOf(activity.application).peekNextStartedActivity()?.dataString == url }
        assertNotEquals(url, player.currentUrl)
    }

    @Test
    fun backFromAMovieOpenedFromAHomeFavouriteReturnsHome() {
        val activity = home(HomeRow.FAVORITE_MOVIES) { db.favoriteDao().add(FavoriteEntity(profile, MediaType.MOVIE, movie("Night Chase").id)) }
        until(1000) { "Night Chase" in texts(activity) }
        // The card, focused as the remote reaches it, then OK.
        val nodes = all(root(activity))
        val title = nodes.indexOfFirst { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == "Night Chase" } }
        val card = nodes.take(title).last { SemanticsActions.OnClick in it.config }.config
        // Focus is requested first, as a remote would reach the card. The click waits until some
        // node reports focus.
        card[SemanticsActions.RequestFocus].action!!.invoke()
        until { all(root(activity)).any { it.config.getOrNull(SemanticsProperties.Focused) == true } }
        card[SemanticsActions.OnClick].action!!.invoke()
        // Movies opens on the movie; back returns to Home, not to the exit question.
        until { "All movies" in texts(activity) }
        activity.onBackPressedDispatcher.onBackPressed()
        until { "All movies" !in texts(activity) && "Night Chase" in texts(activity) }
        // The exit prompt's text must appear in no window. If it did, Back would have left Home
        // instead of only closing Movies.
        assertFalse(activity.getString(tv.own.owntv.R.string.content_exit_owntv) in windowTexts())
    }

    @Test
    fun aFavouriteChannelOnNowAndATrendingTitlePlayOnOk() {
        val activity = home(HomeRow.FAVORITE_CHANNELS, HomeRow.TRENDING) {
            koin.get<SettingsRepository>().setEpgOffsetMinutes(0)
            trendingFromTheMetadataStandIn()
            val epg = koin.get<EpgRepository>()
            // Loads the guide from the source's only guide URL; single() fails if there are none
            // or several. The progress callback is ignored.
            epg.refreshUrl(source, epg.guideUrls(db.sourceDao().getById(source)!!).single(), null) { _, _ -> }
            val alpha = db.channelDao().snapshotAll(listOf(source), 10).single { it.name == "Alpha News" }
            db.favoriteDao().add(FavoriteEntity(profile, MediaType.LIVE, alpha.id))
        }
        // The on-now card tunes its channel.
        until(1000) { "Alpha News" in texts(activity) && "Fast Road" in texts(activity) }
        click(activity, "Alpha News")
        until { player.currentUrl.orEmpty().contains("/101.") }
        // The trending title in front plays from its start.
        click(activity, activity.getString(tv.own.owntv.R.string.home_trending_play))
        val url = movie("Fast Road").streamUrl
        // Position 0 shows the trending title plays from the beginning rather than from any saved
        // point.
        until { player.currentUrl == url && player.position.value == 0L }
    }

    @Test
    fun aTrendingTitlesTrailerPlaysOverHomeAndBackReturnsToItsButton() {
        val activity = home(HomeRow.TRENDING) { trendingFromTheMetadataStandIn() }
        val trailer = activity.getString(tv.own.owntv.R.string.home_trending_trailer)
        until(1000) { "Fast Road" in texts(activity) }
        click(activity, trailer)
        // The player starts once a network is seen, as a device reports it; the YouTube page does not run here, so
        // the test calls its bridge as the page would.
        val connectivity = activity.getSystemService(ConnectivityManager::class.java)!!
        // Only the YouTube player library's network callbacks are told a network is available. The
        // network itself comes from Robolectric's ConnectivityManager shadow.
        shadowOf(connectivity).networkCallbacks.filter { it.javaClass.name.startsWith("com.pierfrancescosoffritti") }.forEach { it.onAvailable(connectivity.activeNetwork!!) }
        // Runs the main-looper work the callback queued, so the WebView exists before the shown
        // views are searched.
        shadowOf(Looper.getMainLooper()).idle()
        val web = shownViews().filterIsInstance<WebView>().single()
        val bridge = shadowOf(web).getJavascriptInterface("YouTubePlayerBridge") as YouTubePlayerBridge
        bridge.sendYouTubeIFrameAPIReady()
        // Lets the work queued by the API-ready call run before the ready call arrives.
        shadowOf(Looper.getMainLooper()).idle()
        bridge.sendReady()
        // The video load shows up as the WebView's last loaded URL holding the trailer's key.
        until { shadowOf(web).lastLoadedUrl.orEmpty().contains("fastroad01") }
        bridge.sendVideoDuration("95")
        bridge.sendVideoCurrentTime("12.5")
        // 12.5 s and 95 s give the label 0:12 / 1:35: the half second is dropped, and 95 s is 1
        // min 35 s.
        until { "Fast Road" in windowTexts() && "0:12 / 1:35" in windowTexts() }
        // Its only key fails: the player says so, and Back leaves with focus back on Trailer.
        bridge.sendError("150")
        val unavailable = activity.getString(tv.own.owntv.R.string.trailer_unavailable)
        until { unavailable in windowTexts() }
        // The topmost shown window gets Back as a down and up pair, because the trailer player
        // sits in a window above the activity.
        ReflectionHelpers.getField<List<View>>(WindowManagerGlobal.getInstance(), "mViews").last { it.isShown }.let { top ->
            top.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
            top.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
        }
        // Done once the error text is gone from every window and the activity's focused node
        // contains the Trailer label.
        until {
            unavailable !in windowTexts() && all(root(activity)).any { n ->
                n.config.getOrNull(SemanticsProperties.Focused) == true && all(n).any { c -> c.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == trailer } }
            }
        }
    }

    private suspend fun trendingFromTheMetadataStandIn() {
        val settings = koin.get<SettingsRepository>()
        // Reading metadata here starts the lazy MetadataServer. The key set next matches the one
        // that server is started with.
        settings.setMetadataServerUrl(metadata.baseUrl)
        settings.setMetadataMode(MetadataMode.PROVIDER_FIRST)
        settings.setTmdbApiKey("standin-key")
        // Runs inside prepare, so the trending rows are filled before MainActivity starts.
        koin.get<TrendingRepository>().refresh()
    }

    private fun shownViews(): List<View> {
        // Depth-first list of a view and all of its descendants, each parent before its children.
        fun views(v: View): List<View> = listOf(v) + (v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } }.orEmpty()
        // Window root views come from WindowManagerGlobal's private mViews by reflection. Windows
        // that are not shown are dropped before their trees are flattened.
        return ReflectionHelpers.getField<List<View>>(WindowManagerGlobal.getInstance(), "mViews").filter { it.isShown }.flatMap(::views)
    }
}
