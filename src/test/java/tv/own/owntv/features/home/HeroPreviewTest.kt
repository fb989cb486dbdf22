package tv.own.owntv.features.home

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import tv.own.owntv.OwnTVApplication
import tv.own.owntv.core.database.entity.PlaybackProgressEntity
import tv.own.owntv.core.database.entity.WatchHistoryEntity
import tv.own.owntv.core.model.HomeRow
import tv.own.owntv.core.model.MediaType
import tv.own.owntv.core.settings.SettingsRepository
import tv.own.owntv.texts
import tv.own.owntv.until

/**
 * The hero's muted preview on the shell's Home section. A class of its own: the preview's
 * three-second focus timer runs on the real clock, and Compose work left over from another test of
 * the same JVM stops this one redrawing.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi", application = OwnTVApplication::class)
class HeroPreviewTest : HomeShellFixture() {
    @Test
    fun aHeroKeptInFocusPlaysItsMutedPreviewUntilFocusMovesOn() {
        val activity = home(HomeRow.HERO) {
            koin.get<SettingsRepository>().setHeroPreviewEnabled(true)
            val alpha = db.channelDao().snapshotAll(listOf(source), 10).single { it.name == "Alpha News" }
            db.historyDao().record(WatchHistoryEntity(profile, MediaType.LIVE, alpha.id, watchedAt = 3_000L))
            val film = movie("Night Chase")
            db.progressDao().save(PlaybackProgressEntity(profile, MediaType.MOVIE, film.id, null, 1_200_000L, 6_000_000L, updatedAt = 2_000L))
            db.historyDao().record(WatchHistoryEntity(profile, MediaType.MOVIE, film.id, watchedAt = 2_000L))
        }
        until(1000) { "Alpha News" in texts(activity) && "Night Chase" in texts(activity) }
        // After three seconds on the channel's card its live stream opens at the provider, muted.
        focusCard(activity, "Alpha News")
        until(1000) { provider.openStreams() == 1 }
        focusCard(activity, "Night Chase")
        until(1000) { provider.openStreams() == 0 }
    }
}
