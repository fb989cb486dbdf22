/*
 * Tests the guide end to end. Each test adds an M3U source from the local provider server, syncs
 * it, fixes the guide, catch-up, reminder and offset settings, imports the XMLTV guide and loads
 * EpgViewModel until five channels show. Several tests then render GuideStage in a Robolectric
 * ComponentActivity, drive it with D-pad key events, and read texts from the semantics tree or
 * click in dialog windows. Served programme titles are the channel name plus an hour, so expected
 * titles are built from the current UTC hour.
 */
package tv.own.owntv.features.epg

import android.os.Looper
import tv.own.owntv.AppFixture
import tv.own.owntv.until
import android.view.KeyEvent
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.lifecycle.viewModelScope
import java.time.Duration
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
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
import tv.own.owntv.core.customize.CustomizationStore
import tv.own.owntv.core.customize.CustomizeKeys
import tv.own.owntv.core.customize.SectionCustomizations
import tv.own.owntv.core.database.entity.ChannelEntity
import tv.own.owntv.core.database.entity.EpgProgrammeEntity
import tv.own.owntv.core.database.entity.ProfileEntity
import tv.own.owntv.core.database.entity.SourceEntity
import tv.own.owntv.core.model.MediaType
import tv.own.owntv.core.model.RecordingStatus
import tv.own.owntv.core.model.SourceType
import tv.own.owntv.core.reminder.ReminderManager
import tv.own.owntv.core.repository.SourceRepository
import tv.own.owntv.core.settings.GuideWidthShares
import tv.own.owntv.core.settings.SettingsRepository
import tv.own.owntv.texts
import tv.own.owntv.R
import tv.own.owntv.clickInWindows
import tv.own.owntv.windowNodes
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull

/** The guide through EpgViewModel as Koin builds it, with the provider stand-in's catalogue and XMLTV guide. */
@RunWith(RobolectricTestRunner::class)
class GuideTest : AppFixture() {
    /**
     * Kept so close can cancel the scope of the view model a test built; it stays null in tests
     * that build none.
     */
    private var vm: EpgViewModel? = null
    /**
     * The current hour of day in UTC: epoch milliseconds divided by 3,600,000, modulo 24. For
     * example, 00:30 UTC gives 0.
     */
    private val hour = System.currentTimeMillis() / 3_600_000L % 24

    @After
    fun close() {
        // Cancelling the scope keeps jobs the view model started from outliving the test.
        vm?.viewModelScope?.cancel()
    }

    /** The M3U source synced, the guide imported through the view model, and the grid loaded. */
    private fun guide(): EpgViewModel {
        runBlocking {
            val profileId = db.profileDao().insert(ProfileEntity(name = "A"))
            val repository = koin.get<SourceRepository>()
            // The username and password in this URL reappear in the timeshift path that the
            // catch-up assertion expects.
            val id = repository.addSource(
                SourceEntity(name = "M", type = SourceType.M3U, url = "${server.baseUrl()}/get.php?username=demo&password=secret&type=m3u_plus"),
                profileId = profileId,
            )
            repository.sync(id)
            koin.get<SettingsRepository>().apply {
                setActiveProfile(profileId)
                // PROVIDER sort keeps channels in the order the source lists them, which the first
                // test asserts.
                setSortGuide(SettingsRepository.GuideSort.PROVIDER)
                // A zero offset, UTC catch-up and a 60-minute reminder lead fix the values later
                // assertions compute titles and due times from.
                setEpgOffsetMinutes(0)
                setGuideDaysToKeep(3)
                setCatchupPlayer(SettingsRepository.CatchupPlayer.INTERNAL)
                setCatchupTimezone(SettingsRepository.CatchupTimezone.UTC)
                setReminderLeadMinutes(60)
            }
            // The live section starts without customizations, so no earlier EPG match or shift
            // affects the guide.
            koin.get<CustomizationStore>().edit(profileId, MediaType.LIVE) { SectionCustomizations() }
        }
        val model = koin.get<EpgViewModel>().also { vm = it }
        // The import is awaited before load, so the grid reads the imported programmes.
        runBlocking { model.refreshAllEpgFromNetwork() }
        model.load()
        // Five is the number of channels the served list provides.
        until { !model.uiState.value.loading && model.uiState.value.channels.size == 5 }
        return model
    }

    private fun channel(model: EpgViewModel, name: String): ChannelEntity = model.uiState.value.channels.first { it.name == name }

    @Test
    fun guideListsChannelsInProviderOrderWithNowAndNextFromTheImportedXmltv() {
        val model = guide()
        assertEquals(
            listOf("Alpha News", "Beta News HD", "City Live", "Goal TV", "Track Side"),
            model.uiState.value.channels.map { it.name },
        )
        // slotAt gives the programme airing at that instant on the channel and the one after it;
        // !! fails the test if there is none.
        val slot = runBlocking { model.slotAt(channel(model, "Alpha News"), System.currentTimeMillis()) }!!
        assertEquals("Alpha News at $hour:00", slot.now.title)
        // The modulo wraps hour 23 to 0 for the next programme.
        assertEquals("Alpha News at ${(hour + 1) % 24}:00", slot.next?.title)
    }

    @Test
    fun okTunesTheChannelWithTheVisibleZapListPlaysCatchupOfAPastProgrammeAndRemindsOfAFutureOne() {
        val model = guide()
        var tuned: Pair<ChannelEntity, List<ChannelEntity>>? = null
        var catchup: Pair<ChannelEntity, EpgProgrammeEntity>? = null
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        // The two lambdas capture what GuideStage hands out: the tuned channel with its zap list,
        // and the catch-up channel with its programme.
        activity.setContent { GuideStage(model, { c, zap -> tuned = c to zap }, { c, p -> catchup = c to p }) }
        // Waits for the current programme's cell, whose text carries two spaces after the title.
        until { "Alpha News at $hour:00  " in texts(activity).joinToString("|") }

        // Down moves by channel, and the header shows the focused programme.
        press(activity, KeyEvent.KEYCODE_DPAD_DOWN)
        until { texts(activity).any { it.startsWith("Beta News HD at $hour:00") } }
        press(activity, KeyEvent.KEYCODE_DPAD_UP)
        press(activity, KeyEvent.KEYCODE_DPAD_CENTER)
        assertEquals("Alpha News", tuned?.first?.name)
        // The zap list holds all five channels.
        assertEquals(5, tuned?.second?.size)

        // Left moves back in time: the programme before is past, and Alpha News keeps an archive.
        press(activity, KeyEvent.KEYCODE_DPAD_LEFT)
        press(activity, KeyEvent.KEYCODE_DPAD_CENTER)
        val (ch, past) = catchup!!
        // (hour + 23) % 24 is the previous hour, so at hour 0 the past programme is titled 23:00.
        assertEquals("Alpha News at ${(hour + 23) % 24}:00", past.title)
        val url = runBlocking { model.catchupUrlFor(ch, past) }!!
        // The catch-up URL uses the server's timeshift path with the source's username and
        // password.
        assertTrue(url, url.startsWith(server.baseUrl() + "/timeshift/demo/secret/"))
        // Beta News HD has no archive, so catch-up is refused for it even for a past programme.
        assertFalse(model.canCatchup(channel(model, "Beta News HD"), past))

        // Right twice reaches the next programme; OK sets a reminder, due 60 minutes ahead of its start.
        press(activity, KeyEvent.KEYCODE_DPAD_RIGHT)
        press(activity, KeyEvent.KEYCODE_DPAD_RIGHT)
        press(activity, KeyEvent.KEYCODE_DPAD_CENTER)
        until { model.reminderList.value.isNotEmpty() }
        val reminder = model.reminderList.value.single()
        assertEquals("Alpha News at ${(hour + 1) % 24}:00", reminder.title)
        // The due flow already holds this reminder: the next programme starts within the hour, so
        // start minus the 60-minute lead is no later than now.
        assertEquals(listOf(reminder), runBlocking { koin.get<ReminderManager>().due.first() })
    }

    @Test
    fun guideWidthSetInSettingsSharesTheRowBetweenChannelsAndProgrammes() {
        val model = guide()
        val settings = koin.get<SettingsRepository>()
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent { GuideStage(model, { _, _ -> }, { _, _ -> }) }
        until { "Alpha News" in texts(activity) }
        // Width of the semantics node whose text is exactly Alpha News, the channel name cell.
        fun nameWidth(): Float = windowNodes().first { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == "Alpha News" } }.size.width.toFloat()
        // Each new share reaches the grid through the view model's widthShares, so that flow is
        // awaited before measuring.
        runBlocking { settings.setGuideWidths(true, GuideWidthShares(50, 50)) }
        until { model.widthShares.value == GuideWidthShares(50, 50) }
        // Idling the main looper lets Compose recompose and lay out with the new shares before the
        // width is read.
        shadowOf(Looper.getMainLooper()).idle()
        val half = nameWidth()
        runBlocking { settings.setGuideWidths(true, GuideWidthShares(20, 80)) }
        until { model.widthShares.value == GuideWidthShares(20, 80) }
        shadowOf(Looper.getMainLooper()).idle()
        // 50% of the row against 20% (less the name's end padding in both); the default fixed width would give 1.
        assertTrue(half / nameWidth() in 2.5f..2.8f)
    }

    @Test
    fun recordAndRecordSeriesInTheDetailDialogScheduleTheProgrammeWithThePrePostRollFromSettingsAndARule() {
        val model = guide()
        // A 2-minute pre-roll and a 5-minute post-roll are what the start and stop assertions
        // subtract and add.
        runBlocking { koin.get<SettingsRepository>().apply { setRecordingPreRollMinutes(2); setRecordingPostRollMinutes(5) } }
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent { GuideStage(model, { _, _ -> }, { _, _ -> }) }
        until { "Alpha News at $hour:00  " in texts(activity).joinToString("|") }
        // The programme after next starts an hour or more ahead, well past the pre-roll: it stays scheduled.
        press(activity, KeyEvent.KEYCODE_DPAD_RIGHT)
        until { texts(activity).any { it.startsWith("Alpha News at ${(hour + 1) % 24}:00  ") } }
        press(activity, KeyEvent.KEYCODE_DPAD_RIGHT)
        val title = "Alpha News at ${(hour + 2) % 24}:00"
        until { texts(activity).any { it.startsWith("$title  ") } }
        // MENU opens the detail dialog for the focused programme, where the Record button is
        // searched for across windows.
        press(activity, KeyEvent.KEYCODE_MENU)
        val record = app.getString(R.string.recording_record)
        until(1000) { record in windowTexts() }
        clickInWindows(record)
        until(1000) { model.recordingList.value.isNotEmpty() }
        val rec = model.recordingList.value.single()
        assertEquals(title, rec.title)
        assertEquals(RecordingStatus.SCHEDULED, rec.status)
        // A programme from hour + 2 to hour + 3 records from 2 minutes before its start to 5
        // minutes after its stop.
        assertEquals(rec.programmeStartMs - 2 * 60_000L, rec.startMs)
        assertEquals(rec.programmeStopMs + 5 * 60_000L, rec.stopMs)
        // Once the recording is scheduled, the dialog offers Cancel for it.
        until(1000) { app.getString(R.string.common_cancel) in windowTexts() }

        clickInWindows(app.getString(R.string.recording_record_series))
        // Record series adds one rule, and the dialog swaps that button for Stop series.
        until(1000) { model.ruleList.value.isNotEmpty() && app.getString(R.string.recording_stop_series) in windowTexts() }
        assertEquals(title, model.ruleList.value.single().title)
        // Stop series drops the rule; the airing it covered keeps its own Cancel.
        clickInWindows(app.getString(R.string.recording_stop_series))
        until(1000) { model.ruleList.value.isEmpty() && app.getString(R.string.recording_record_series) in windowTexts() }
        assertEquals(RecordingStatus.SCHEDULED, model.recordingList.value.single().status)
    }

    /**
     * Every Text semantics value from all window nodes, which includes dialogs.
     */
    private fun windowTexts() = windowNodes().flatMap { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } }

    @Test
    fun autoMatchGivesAChannelWithAStaleGuideIdTheGuideChannelOfItsNameAndAShiftMovesItsGuide() {
        val model = guide()
        // The profile that guide made active during setup.
        val profileId = runBlocking { koin.get<SettingsRepository>().activeProfileIdNow() }
        val beta = channel(model, "Beta News HD")
        // A match to an id the imported guide does not use stands in for a stale guide id on Beta
        // News HD.
        runBlocking { koin.get<CustomizationStore>().setEpgMatch(profileId, CustomizeKeys.channel(beta), "gone.id") }
        model.load()
        // Reloading applies the match, which shows as a channel carrying epgChannelId gone.id.
        until { model.uiState.value.channels.any { it.epgChannelId == "gone.id" } }

        // autoMatch is launched in the view model's scope, so the test thread stays free to poll.
        model.viewModelScope.launch { model.autoMatch() }
        // Beta News HD's name matches the guide channel beta.news, and the summary counts one
        // applied match and none left for review.
        until { model.matchFinished.value != null && model.custom.value.epgMatches[CustomizeKeys.channel(beta)] == "beta.news" }
        assertEquals(EpgMatchSummary.AutoMatched(applied = 1, review = 0), model.matchFinished.value)

        val alpha = channel(model, "Alpha News")
        // A shift of 1 is stored as 60, so the shift is stored in minutes.
        model.viewModelScope.launch { model.setEpgShift(alpha, 1) }
        until { model.custom.value.epgShifts[CustomizeKeys.channel(alpha)] == "60" && !model.uiState.value.loading }
        val slot = runBlocking { model.slotAt(alpha, System.currentTimeMillis()) }!!
        // With the guide shifted an hour, the programme now airing on Alpha News is the one titled
        // an hour earlier, (hour + 23) % 24.
        assertEquals("Alpha News at ${(hour + 23) % 24}:00", slot.now.title)
    }

    private fun press(activity: ComponentActivity, code: Int) {
        // Each press sends a down event and an up event, then gives the main looper 50 ms of
        // queued work so focus and state settle before the next step.
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
    }
}
