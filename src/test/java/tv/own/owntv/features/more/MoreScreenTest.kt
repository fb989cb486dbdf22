package tv.own.owntv.features.more

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.work.Configuration
import androidx.work.WorkManager
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import tv.own.owntv.AppFixture
import tv.own.owntv.R
import tv.own.owntv.core.database.entity.MovieEntity
import tv.own.owntv.core.database.entity.PlaybackProgressEntity
import tv.own.owntv.core.database.entity.RecordingEntity
import tv.own.owntv.core.database.entity.RecordingRuleEntity
import tv.own.owntv.core.database.entity.SourceEntity
import tv.own.owntv.core.database.entity.WatchHistoryEntity
import tv.own.owntv.core.model.MediaType
import tv.own.owntv.core.model.RecordingStatus
import tv.own.owntv.core.model.SourceType
import tv.own.owntv.core.repository.SourceRepository
import tv.own.owntv.core.settings.SettingsRepository
import tv.own.owntv.player.OwnTVPlayer
import tv.own.owntv.until
import tv.own.owntv.texts
import tv.own.owntv.click

/** The More hub's sheet as the shell draws it: its entries open the settings page and the about page, which lead into settings groups. */
@RunWith(RobolectricTestRunner::class)
class MoreScreenTest : AppFixture() {
    private val controller = Robolectric.buildActivity(ComponentActivity::class.java).setup()

    @After
    fun close() {
        controller.destroy()
    }

    @Test
    fun entriesOpenTheirPagesAndSettingsGroups() {
        runBlocking { koin.get<SettingsRepository>().setActiveProfile(1L) }
        val opened = mutableListOf<Int?>()
        val activity = controller.get()
        activity.setContent {
            MoreScreen("Anna", "Demo", 0, "", {}, {}, { group, _ -> opened += group }, {}, { _, _ -> }, { _, _, _ -> }, {}, {})
        }
        until { app.getString(R.string.settings_about) in texts(activity) }

        click(activity, app.getString(R.string.settings_playlists))
        until { opened == listOf<Int?>(0) }
        click(activity, app.getString(R.string.settings_about))
        until { "5.2.1-share.9 · 0" in texts(activity) }
        click(activity, "OwnTV")
        assertEquals(listOf<Int?>(0, 23), opened)
        click(activity, app.getString(R.string.settings_developer))
        until { app.getString(R.string.settings_developer_tools) in texts(activity) }
    }

    @Test
    fun theHistoryPageResumesAMovieWhereItStoppedAndDeletesIt() {
        runBlocking {
            koin.get<SettingsRepository>().setActiveProfile(1L)
            val source = koin.get<SourceRepository>().addSource(SourceEntity(name = "Demo", type = SourceType.M3U, url = "http://127.0.0.1:1/list.m3u"), profileId = 1L)
            db.movieDao().insertAll(listOf(MovieEntity(sourceId = source, name = "Fast Road", streamUrl = "http://127.0.0.1:1/fast.mp4")))
            db.historyDao().record(WatchHistoryEntity(1L, MediaType.MOVIE, 1L, watchedAt = 2_000L))
            db.progressDao().save(PlaybackProgressEntity(1L, MediaType.MOVIE, 1L, positionMs = 30_000L, durationMs = 120_000L))
        }
        val played = mutableListOf<Pair<Long, Long>>()
        val activity = controller.get()
        activity.setContent {
            MoreScreen("Anna", "Demo", 0, "", {}, {}, { _, _ -> }, {}, { id, pos -> played += id to pos }, { _, _, _ -> }, {}, {})
        }
        until { app.getString(R.string.content_category_history) in texts(activity) }
        click(activity, app.getString(R.string.content_category_history))
        until { "Fast Road" in texts(activity) }
        click(activity, app.getString(R.string.common_resume))
        until { played == listOf(1L to 30_000L) }
        click(activity, app.getString(R.string.common_delete))
        until { "Fast Road" !in texts(activity) }
    }

    @Test
    fun theRecordingsPageListsRecordingsAndRulesPlaysAFinishedOneCancelsAScheduledOneAndDeletes() {
        val file = File(app.filesDir, "film.ts").apply { writeBytes(ByteArray(188) { 0x47 }) }
        val now = System.currentTimeMillis()
        fun recording(title: String, status: RecordingStatus, start: Long, path: String? = null) = RecordingEntity(
            profileId = 1, sourceId = 1, channelId = 1, channelName = "Alpha News", streamUrl = "http://127.0.0.1:1/1.ts", title = title,
            programmeStartMs = start, programmeStopMs = start + 3_600_000, startMs = start, stopMs = start + 3_600_000, status = status, filePath = path,
        )
        val quiz = runBlocking {
            koin.get<SettingsRepository>().setActiveProfile(1L)
            db.recordingDao().upsert(recording("Evening Film", RecordingStatus.COMPLETED, now - 7_200_000, file.path).copy(bytes = 188))
            db.recordingDao().upsertRule(RecordingRuleEntity(profileId = 1, sourceId = 1, channelId = 1, channelName = "Alpha News", title = "Quiz Night", titleKey = "quiz night"))
            db.recordingDao().upsert(recording("Late Quiz", RecordingStatus.SCHEDULED, now + 7_200_000))
        }
        // Cancel and delete drop the recording's worker too.
        if (!WorkManager.isInitialized()) WorkManager.initialize(app, Configuration.Builder().build())
        var played = false
        val activity = controller.get()
        activity.setContent {
            MoreScreen("Anna", "Demo", 0, "", {}, {}, { _, _ -> }, {}, { _, _ -> }, { _, _, _ -> }, {}, {}, onPlayRecording = { played = true })
        }
        until { app.getString(R.string.recordings_title) in texts(activity) }
        click(activity, app.getString(R.string.recordings_title))
        val count = app.resources.getQuantityString(R.plurals.recording_card_count, 2, 2)
        until { texts(activity).containsAll(listOf("Evening Film", "Late Quiz", "Quiz Night")) && texts(activity).any { it.startsWith(count) } }
        // The finished one's line ends with its size.
        assertTrue(texts(activity).any { it.endsWith(" 188 B") })

        click(activity, app.getString(R.string.content_downloads_play))
        until { played && koin.get<OwnTVPlayer>().currentMeta.value.title == "Evening Film" }
        click(activity, app.getString(R.string.common_cancel))
        until { runBlocking { db.recordingDao().getById(quiz)!!.status } == RecordingStatus.CANCELLED }
        click(activity, app.getString(R.string.recording_stop_series))
        until { "Quiz Night" !in texts(activity) }
        // The last recording's Delete (newest first): the finished one goes with its file.
        click(activity, app.getString(R.string.common_delete))
        until { "Evening Film" !in texts(activity) }
        assertFalse(file.exists())
    }
}
