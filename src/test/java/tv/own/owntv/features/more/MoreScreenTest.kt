/*
 * Composes MoreScreen in a Robolectric activity after writing rows straight into the fixture's
 * database. It drives the screen by clicking visible texts or by dispatching D-pad key events.
 * Positional lambdas record what the screen asks of its caller: the settings group opened, the
 * movie and position resumed, a recording played. Tests then check those captures, database state
 * such as recording status and a deleted file, and which texts remain on screen. Each test
 * instance creates one activity controller at construction, and close destroys it.
 */
package tv.own.owntv.features.more

import android.os.Looper
import android.os.SystemClock
import android.view.KeyEvent
import android.view.View
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.work.Configuration
import androidx.work.WorkManager
import java.io.File
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import tv.own.owntv.AppFixture
import tv.own.owntv.R
import tv.own.owntv.all
import tv.own.owntv.composeRoots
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
import tv.own.owntv.layoutScreens
import tv.own.owntv.player.OwnTVPlayer
import tv.own.owntv.root
import tv.own.owntv.until
import tv.own.owntv.texts
import tv.own.owntv.click

/** The More hub's sheet as the shell draws it: its entries open the settings page and the about page, which lead into settings groups. */
@RunWith(RobolectricTestRunner::class)
class MoreScreenTest : AppFixture() {
    /**
     * Set up at construction, so each test composes into an already resumed activity.
     */
    private val controller = Robolectric.buildActivity(ComponentActivity::class.java).setup()

    @After
    fun close() {
        controller.destroy()
    }

    @Test
    fun entriesOpenTheirPagesAndSettingsGroups() {
        runBlocking { koin.get<SettingsRepository>().setActiveProfile(1L) }
        // Receives the group each settings entry asks to open, in click order.
        val opened = mutableListOf<Int?>()
        val activity = controller.get()
        activity.setContent {
            // The seventh argument is the group callback; its second parameter is ignored.
            MoreScreen("Anna", "Demo", 0, "", {}, {}, { group, _ -> opened += group }, {}, { _, _ -> }, { _, _, _ -> }, {}, {})
        }
        until { app.getString(R.string.settings_about) in texts(activity) }

        click(activity, app.getString(R.string.settings_playlists))
        // The playlists entry opens group 0.
        until { opened == listOf<Int?>(0) }
        click(activity, app.getString(R.string.settings_about))
        // Waits until the about page has rendered this line before clicking on it.
        until { "5.2.1-share.9 · 0" in texts(activity) }
        click(activity, "OwnTV")
        // The app name on the about page opens group 23 after the earlier 0.
        assertEquals(listOf<Int?>(0, 23), opened)
        click(activity, app.getString(R.string.settings_developer))
        // The developer entry leads to a page showing the developer tools title.
        until { app.getString(R.string.settings_developer_tools) in texts(activity) }
    }

    @Test
    fun theHistoryPageResumesAMovieWhereItStoppedAndDeletesIt() {
        runBlocking {
            koin.get<SettingsRepository>().setActiveProfile(1L)
            // The source is only added, never synced; the movie row is inserted by hand below.
            val source = koin.get<SourceRepository>().addSource(SourceEntity(name = "Demo", type = SourceType.M3U, url = "http://127.0.0.1:1/list.m3u"), profileId = 1L)
            db.movieDao().insertAll(listOf(MovieEntity(sourceId = source, name = "Fast Road", streamUrl = "http://127.0.0.1:1/fast.mp4")))
            // History and progress refer to content id 1, the id the test expects this first movie
            // row to take.
            db.historyDao().record(WatchHistoryEntity(1L, MediaType.MOVIE, 1L, watchedAt = 2_000L))
            db.progressDao().save(PlaybackProgressEntity(1L, MediaType.MOVIE, 1L, positionMs = 30_000L, durationMs = 120_000L))
        }
        val played = mutableListOf<Pair<Long, Long>>()
        val activity = controller.get()
        activity.setContent {
            // The ninth argument receives the content id and the position to resume from.
            MoreScreen("Anna", "Demo", 0, "", {}, {}, { _, _ -> }, {}, { id, pos -> played += id to pos }, { _, _, _ -> }, {}, {})
        }
        until { app.getString(R.string.content_category_history) in texts(activity) }
        click(activity, app.getString(R.string.content_category_history))
        until { "Fast Road" in texts(activity) }
        click(activity, app.getString(R.string.common_resume))
        // Resume hands over the saved 30 000 ms position for content 1.
        until { played == listOf(1L to 30_000L) }
        click(activity, app.getString(R.string.common_delete))
        // Delete removes the entry from the page.
        until { "Fast Road" !in texts(activity) }
    }

    @Test
    fun theRecordingsPageListsRecordingsAndRulesPlaysAFinishedOneCancelsAScheduledOneAndDeletes() {
        // A 188-byte file, matching the `bytes = 188` stored on the completed recording and the "
        // 188 B" size line.
        val file = File(app.filesDir, "film.ts").apply { writeBytes(ByteArray(188) { 0x47 }) }
        val now = System.currentTimeMillis()
        // Each recording lasts one hour from start, with programme and recording windows equal.
        fun recording(title: String, status: RecordingStatus, start: Long, path: String? = null) = RecordingEntity(
            profileId = 1, sourceId = 1, channelId = 1, channelName = "Alpha News", streamUrl = "http://127.0.0.1:1/1.ts", title = title,
            programmeStartMs = start, programmeStopMs = start + 3_600_000, startMs = start, stopMs = start + 3_600_000, status = status, filePath = path,
        )
        // Takes the value of the last upsert, the scheduled recording's id, which the cancel check
        // reads back.
        val quiz = runBlocking {
            koin.get<SettingsRepository>().setActiveProfile(1L)
            // Finished two hours ago with a file, plus a series rule and a recording scheduled two
            // hours ahead.
            db.recordingDao().upsert(recording("Evening Film", RecordingStatus.COMPLETED, now - 7_200_000, file.path).copy(bytes = 188))
            db.recordingDao().upsertRule(RecordingRuleEntity(profileId = 1, sourceId = 1, channelId = 1, channelName = "Alpha News", title = "Quiz Night", titleKey = "quiz night"))
            db.recordingDao().upsert(recording("Late Quiz", RecordingStatus.SCHEDULED, now + 7_200_000))
        }
        // Cancel and delete drop the recording's worker too.
        if (!WorkManager.isInitialized()) WorkManager.initialize(app, Configuration.Builder().build())
        // Set only by onPlayRecording, passed by name after the positional lambdas.
        var played = false
        val activity = controller.get()
        activity.setContent {
            MoreScreen("Anna", "Demo", 0, "", {}, {}, { _, _ -> }, {}, { _, _ -> }, { _, _, _ -> }, {}, {}, onPlayRecording = { played = true })
        }
        until { app.getString(R.string.recordings_title) in texts(activity) }
        click(activity, app.getString(R.string.recordings_title))
        // The quantity string for two recordings; one line must begin with it.
        val count = app.resources.getQuantityString(R.plurals.recording_card_count, 2, 2)
        until { texts(activity).containsAll(listOf("Evening Film", "Late Quiz", "Quiz Night")) && texts(activity).any { it.startsWith(count) } }
        // The finished one's line ends with its size.
        assertTrue(texts(activity).any { it.endsWith(" 188 B") })

        // Play on the finished recording must also load it into the player under its title.
        click(activity, app.getString(R.string.content_downloads_play))
        until { played && koin.get<OwnTVPlayer>().currentMeta.value.title == "Evening Film" }
        click(activity, app.getString(R.string.common_cancel))
        // Cancel applies to the scheduled recording and must leave its row with status CANCELLED.
        until { runBlocking { db.recordingDao().getById(quiz)!!.status } == RecordingStatus.CANCELLED }
        click(activity, app.getString(R.string.recording_stop_series))
        // Stopping the series removes the rule's row from the page.
        until { "Quiz Night" !in texts(activity) }
        // The last recording's Delete (newest first): the finished one goes with its file.
        click(activity, app.getString(R.string.common_delete))
        // The file must be gone along with the row.
        until { "Evening Film" !in texts(activity) }
        assertFalse(file.exists())
    }

    @Test
    @Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
    fun focusTakenFromARecordingIntoTheSeriesRulesStaysOnItsRuleAsTheListScrolls() {
        // The missed recording ended an hour ago. The 20 rules make the list long enough that
        // moving down scrolls the recording out of view.
        val now = System.currentTimeMillis()
        runBlocking {
            koin.get<SettingsRepository>().setActiveProfile(1L)
            db.recordingDao().upsert(RecordingEntity(
                profileId = 1, sourceId = 1, channelId = 1, channelName = "Alpha News", streamUrl = "http://127.0.0.1:1/1.ts", title = "Evening Film",
                programmeStartMs = now - 7_200_000, programmeStopMs = now - 3_600_000, startMs = now - 7_200_000, stopMs = now - 3_600_000, status = RecordingStatus.MISSED,
            ))
            (1..20).forEach { db.recordingDao().upsertRule(RecordingRuleEntity(profileId = 1, sourceId = 1, channelId = 1, channelName = "Alpha News", title = "Rule $it", titleKey = "rule $it")) }
        }
        // Gives the window focus so dispatched key events reach the focused composable.
        val activity = controller.windowFocusChanged(true).get()
        activity.setContent {
            MoreScreen("Anna", "Demo", 0, "", {}, {}, { _, _ -> }, {}, { _, _ -> }, { _, _, _ -> }, {}, {})
        }
        until { app.getString(R.string.recordings_title) in texts(activity) }
        click(activity, app.getString(R.string.recordings_title))
        until { texts(activity).any { it.startsWith("Rule ") } }
        // The title beside the focused button names its row.
        fun focusedRow(): String? {
            // Flattens the root's semantics tree into one list.
            val nodes = all(root(activity))
            // Bounds of the last focused node; null when nothing holds focus.
            val focused = nodes.lastOrNull { it.config.getOrNull(SemanticsProperties.Focused) == true }?.boundsInRoot ?: return null
            // Pairs each text with its node's vertical centre and keeps the first row title whose
            // centre lies within the focused bounds.
            return nodes.flatMap { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text to n.boundsInRoot.center.y } }
                .firstOrNull { (text, y) -> (text == "Evening Film" || text.startsWith("Rule ")) && y in focused.top..focused.bottom }?.first
        }
        // Sends down and up with one down time, then idles the main looper 50 ms and lays out the
        // screens, so focus and scroll settle before the next check.
        fun press(code: Int) {
            val down = SystemClock.uptimeMillis()
            activity.dispatchKeyEvent(KeyEvent(down, down, KeyEvent.ACTION_DOWN, code, 0))
            activity.dispatchKeyEvent(KeyEvent(down, SystemClock.uptimeMillis(), KeyEvent.ACTION_UP, code, 0))
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            layoutScreens()
        }
        // The screen holds the window's focus as the shell hands it on: Right enters the page, Up reaches the recording.
        (composeRoots().single() as View).requestFocus()
        // Right moves focus from the shell into the page.
        press(KeyEvent.KEYCODE_DPAD_RIGHT)
        // Each round either finds focus on the recording or presses Up and returns false to retry,
        // for at most 40 rounds.
        until(40) { focusedRow() == "Evening Film" || run { press(KeyEvent.KEYCODE_DPAD_UP); false } }
        // Down into the rules until the recording's row has scrolled away.
        var row: String? = null
        // Each round presses Down and notes the focused row, stopping once the recording's title
        // has left the window texts.
        until(40) { "Evening Film" !in texts(activity) || run { press(KeyEvent.KEYCODE_DPAD_DOWN); row = focusedRow(); false } }
        // A further 500 ms lets the list finish scrolling; focus must still be on the row last
        // noted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        layoutScreens()
        assertEquals(row, focusedRow())
        // The row noted must be a rule, not the recording.
        assertTrue(row.orEmpty().startsWith("Rule "))
    }
}
