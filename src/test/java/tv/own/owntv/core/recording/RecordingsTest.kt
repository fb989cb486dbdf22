/*
 * Runs recordings end to end under Robolectric. Koin gets the app's modules plus an in-memory Room
 * database and a plain OkHttpClient, WorkManager is set up to build RecordingWorker from that
 * graph, and ProviderServer serves the live HLS, AES-128, DASH and archive streams. Most tests act
 * through RecordingManager to schedule, start, stop and cancel recordings and rules, then poll the
 * recording row while idling the main looper so that alarms, broadcasts and work can run. They
 * check captured bytes and file layout, statuses and failure reasons, rearming after boot, rule
 * matching and clash detection.
 */
package tv.own.owntv.core.recording

import android.app.AlarmManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import androidx.room.Room
import androidx.work.Configuration
import androidx.work.WorkerFactory
import androidx.work.WorkerParameters
import androidx.work.impl.WorkManagerImpl
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.android.ext.koin.androidContext
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.koin.dsl.module
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.provider.ProviderServer
import tv.own.owntv.core.backup.backupModule
import tv.own.owntv.core.customize.customizeModule
import tv.own.owntv.core.database.OwnTVDatabase
import tv.own.owntv.core.database.databaseModule
import tv.own.owntv.core.database.entity.ChannelEntity
import tv.own.owntv.core.database.entity.EpgProgrammeEntity
import tv.own.owntv.core.database.entity.RecordingEntity
import tv.own.owntv.core.database.entity.SourceEntity
import tv.own.owntv.core.di.coreModule
import tv.own.owntv.core.model.RecordingFailure
import tv.own.owntv.core.model.RecordingStatus
import tv.own.owntv.core.model.SourceType
import tv.own.owntv.core.repository.SourceRepository
import tv.own.owntv.core.settings.SettingsRepository
import tv.own.owntv.core.sync.syncModule
import tv.own.owntv.until

/** Recordings through the manager, the worker and the engine, of the provider stand-in's live HLS stream. */
@RunWith(RobolectricTestRunner::class)
class RecordingsTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Built before Koin starts so that this one instance can be handed to the graph as its db
     * single, and so the test reads the same rows the manager writes.
     */
    private val db = Room.inMemoryDatabaseBuilder(app, OwnTVDatabase::class.java).build()
    private val koin = startKoin {
        androidContext(app)
        // The extra module supplies the in-memory db and a plain OkHttpClient as singles alongside
        // the app's modules.
        modules(coreModule, databaseModule, syncModule, backupModule, customizeModule, recordingModule, module { single { db }; single { OkHttpClient() } })
    }.koin
    private val server = ProviderServer.start(0, File("stubs/standin/provider/data"))
    private val manager = koin.get<RecordingManager>()
    private val dao = db.recordingDao()

    init {
        // WorkManager builds the workers as the app's Koin worker factory does.
        for (field in listOf("sDelegatedInstance", "sDefaultInstance")) {
            WorkManagerImpl::class.java.getDeclaredField(field).apply { isAccessible = true }.set(null, null)
        }
        val factory = object : WorkerFactory() {
            override fun createWorker(context: Context, name: String, params: WorkerParameters) =
                if (name == RecordingWorker::class.java.name) RecordingWorker(context, params, koin.get(), koin.get()) else null
        }
        WorkManagerImpl.initialize(app, Configuration.Builder().setWorkerFactory(factory).build())
    }

    @After
    fun close() {
        stopKoin()
        server.stop()
        db.close()
    }

    /**
     * Adds a source and one channel to this test's fresh database. The first channel inserted gets
     * id 1, which is what getById reads back.
     */
    private fun channel(stream: String = "101", ext: String = ".m3u8"): ChannelEntity = runBlocking {
        val sourceId = db.sourceDao().insert(SourceEntity(name = "Demo", type = SourceType.M3U, url = server.baseUrl()))
        // An empty ext lets stream carry its own suffix and query, as in 101.m3u8?aes=1.
        val url = "${server.baseUrl()}/live/demo/secret/$stream$ext"
        db.channelDao().insertAll(listOf(ChannelEntity(sourceId = sourceId, name = "Alpha News", streamUrl = url, epgChannelId = "alpha.news")))
        db.channelDao().getById(1L)!!
    }

    /** Alpha News as the app's sync of the stand-in's M3U playlist stores it: with its user agent. */
    private fun syncedChannel(): ChannelEntity = runBlocking {
        val sources = koin.get<SourceRepository>()
        // Syncs the playlist through SourceRepository so the channel row holds what a real sync
        // stores. As in channel(), the first channel gets id 1.
        sources.sync(sources.addSource(SourceEntity(name = "Demo", type = SourceType.M3U, url = "${server.baseUrl()}/get.php?username=demo&password=secret&type=m3u_plus"), 1L))
        db.channelDao().getById(1L)!!
    }

    /**
     * Polls the row up to 500 times, 20 ms apart, which is about 10 s. It idles the main looper
     * between tries so queued work, alarms and broadcasts run, and on timeout it fails with the
     * row's last state.
     */
    private fun until(id: Long, done: (RecordingEntity) -> Boolean): RecordingEntity = runBlocking {
        repeat(500) {
            dao.getById(id)?.takeIf(done)?.let { return@runBlocking it }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        throw AssertionError("recording $id: ${dao.getById(id)}")
    }

    @Test
    fun recordingWhatIsOnNowCapturesTheLiveStreamUntilItsEnd() = runBlocking {
        // With no post-roll, the capture ends at the programme's stop, 1.5 s from now.
        koin.get<SettingsRepository>().setRecordingPostRollMinutes(0)
        val alpha = syncedChannel()
        val now = System.currentTimeMillis()
        // The programme began a minute ago, so recordNow starts capturing at once instead of
        // waiting for the start.
        val programme = EpgProgrammeEntity(sourceId = 1, epgChannelId = "alpha.news", startMs = now - 60_000, stopMs = now + 1_500, title = "Morning News")
        val id = manager.recordNow(1L, alpha, programme)
        val done = until(id) { it.status == RecordingStatus.COMPLETED }
        val file = File(done.filePath!!)
        // Three whole TS segments of the playlist: 40 packets of 188 bytes each.
        assertEquals(3 * 40 * 188L, done.bytes)
        assertEquals(done.bytes, file.length())
        // Offset 188 is the first byte of the second packet, which must be the TS sync byte 0x47.
        assertEquals(0x47, file.readBytes()[188].toInt())
    }

    @Test
    fun recordingNowAnAiringAlreadyScheduledKeepsItsRecording() = runBlocking {
        val ch = channel()
        val now = System.currentTimeMillis()
        // The programme is an hour ahead, so schedule only books it.
        val programme = EpgProgrammeEntity(sourceId = 1, epgChannelId = "alpha.news", startMs = now + 3_600_000, stopMs = now + 5_400_000, title = "Quiz")
        val id = manager.schedule(1L, ch, programme)
        // recordNow for the same channel and programme returns the id of the existing recording
        // rather than creating a second one.
        assertEquals(id, manager.recordNow(1L, ch, programme))
    }

    @Test
    fun aGuideProgrammesAlarmIsArmedAgainAfterABootAndStartsTheCapture() = runBlocking {
        val settings = koin.get<SettingsRepository>()
        // With no pre-roll or post-roll, the alarm is due exactly at the programme start.
        settings.setRecordingPreRollMinutes(0)
        settings.setRecordingPostRollMinutes(0)
        val now = System.currentTimeMillis()
        val programme = EpgProgrammeEntity(sourceId = 1, epgChannelId = "alpha.news", startMs = now + 1_000, stopMs = now + 2_500, title = "Late News")
        val id = manager.schedule(1L, channel(), programme)
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        assertEquals(now + 1_000, alarms.peekNextScheduledAlarm()!!.triggerAtMs)
        // A reboot drops the alarm; the boot broadcast arms it again.
        koin.get<RecordingScheduler>().cancel(id)
        assertTrue(alarms.scheduledAlarms.isEmpty())
        // setClass addresses the broadcast to RecordingAlarmReceiver directly, as the system's
        // boot broadcast would reach it.
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED).setClass(app, RecordingAlarmReceiver::class.java))
        until { alarms.scheduledAlarms.isNotEmpty() }
        // Robolectric does not fire alarms on its own, so the test fires the rearmed one by hand
        // to start the capture.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm()!!)
        assertEquals(RecordingStatus.COMPLETED, until(id) { it.status == RecordingStatus.COMPLETED }.status)
    }

    @Test
    fun anAes128LiveStreamIsRecordedDecrypted() = runBlocking {
        koin.get<SettingsRepository>().setRecordingPostRollMinutes(0)
        val now = System.currentTimeMillis()
        val programme = EpgProgrammeEntity(sourceId = 1, epgChannelId = "alpha.news", startMs = now - 60_000, stopMs = now + 1_500, title = "Sealed News")
        // The aes=1 query selects the AES-128 encrypted variant of stream 101 on the provider
        // server.
        val id = manager.recordNow(1L, channel(stream = "101.m3u8?aes=1", ext = ""), programme)
        val bytes = File(until(id) { it.status == RecordingStatus.COMPLETED }.filePath!!).readBytes()
        // Three segments of 40 TS packets, each packet starting with the sync byte once decrypted.
        assertEquals(3 * 40 * 188, bytes.size)
        // A sync byte at every 188th offset shows each packet was decrypted with the right key and
        // IV; otherwise the bytes would come out scrambled.
        assertTrue((bytes.indices step 188).all { bytes[it].toInt() == 0x47 })
    }

    @Test
    fun aDashLiveStreamIsRecordedAsOneFileOfItsBestVideoAndItsAudio() = runBlocking {
        koin.get<SettingsRepository>().setRecordingPostRollMinutes(0)
        val now = System.currentTimeMillis()
        val programme = EpgProgrammeEntity(sourceId = 1, epgChannelId = "alpha.news", startMs = now - 60_000, stopMs = now + 2_500, title = "Dash News")
        // The .mpd extension selects the DASH manifest of stream 101.
        val done = until(manager.recordNow(1L, channel(ext = ".mpd"), programme)) { it.status == RecordingStatus.COMPLETED }
        assertTrue(done.filePath!!.endsWith(".mp4"))
        val bytes = File(done.filePath!!).readBytes()
        // ISO-8859-1 maps each byte to one char, so regex match offsets in text are byte offsets
        // into bytes.
        val text = String(bytes, Charsets.ISO_8859_1)
        // One movie of two tracks, the audio's numbered 2, then fragments of each in turn, the audio's renumbered.
        assertEquals("ftyp", text.substring(4, 8))
        // In tkhd, version 0, the track id sits 12 bytes past the box type, after the version and
        // flags and the two timestamps. In trex it sits 4 bytes past, after the version and flags.
        // Together they must give exactly ids 1 and 2.
        assertEquals(listOf(1, 2), Regex("tkhd|trex").findAll(text).map { bytes.int(it.range.first + 4 + if (it.value == "tkhd") 12 else 4) }.distinct().toList())
        // tfhd holds its track id right after the 4-byte type and the 4 bytes of version and
        // flags.
        val tracks = Regex("tfhd").findAll(text).map { bytes.int(it.range.first + 8) }.toList()
        // Labels in the sample data name their stream, hd, sd or en, followed by a number. The
        // absence of sd shows only the better video was kept.
        val samples = Regex("(sd|hd|en)-\\d+").findAll(text).map { it.value.substringBefore('-') }.toList()
        assertTrue(samples.size >= 4)
        // Fragments alternate, video first, then audio.
        assertEquals(samples.indices.map { if (it % 2 == 0) "hd" else "en" }, samples)
        // Each fragment's tfhd id matches its content: hd is track 1 and en is track 2.
        assertEquals(samples.map { if (it == "hd") 1 else 2 }, tracks)

        // A manifest whose timeline lists the last 30 s is recorded from its newest segment on.
        val startedAt = System.currentTimeMillis()
        val live = db.channelDao().getById(1L)!!.let { it.copy(streamUrl = it.streamUrl + "?timeline=1") }
        val timed = until(manager.recordNow(1L, live, programme.copy(stopMs = startedAt + 2_500))) { it.status == RecordingStatus.COMPLETED }
        val times = Regex("hd-t(\\d+)").findAll(String(File(timed.filePath!!).readBytes(), Charsets.ISO_8859_1)).map { it.groupValues[1].toLong() }.toList()
        // The segment times in the labels are milliseconds, one second apart. The first is no
        // earlier than 2 s before the start, so older entries in the timeline were skipped.
        assertTrue("$times", times.size >= 2 && times.first() >= startedAt - 2_000 && times.zipWithNext().all { (a, b) -> b - a == 1_000L })
    }

    /**
     * Reads a big-endian 32-bit int at a byte offset, which is the byte order MP4 boxes use.
     */
    private fun ByteArray.int(at: Int) = java.nio.ByteBuffer.wrap(this).getInt(at)

    @Test
    fun anEndedProgrammeIsRecordedAtOnceFromItsChannelsArchive() = runBlocking {
        val now = System.currentTimeMillis()
        val programme = EpgProgrammeEntity(sourceId = 1, epgChannelId = "alpha.news", startMs = now - 7_200_000, stopMs = now - 3_600_000, title = "Old News")
        // The archive URL is passed in explicitly, and the programme ended an hour ago, so the
        // capture fetches that file at once.
        val id = manager.recordArchive(1L, channel(), programme, "${server.baseUrl()}/timeshift/demo/secret/60/2026-01-01:10-00/101.ts")
        val done = until(id) { it.status == RecordingStatus.COMPLETED }
        // The provider's whole archive file: 2000 TS packets.
        assertEquals(2000 * 188L, done.bytes)
        // The recording keeps the past programme's start time, not the time of capture.
        assertEquals(programme.startMs, done.programmeStartMs)
    }

    @Test
    fun aStreamTheProviderDoesNotHaveOrProtectsEndsFailedWithItsReason() = runBlocking {
        // Stream 999 doesn't exist on the server. A null programme is accepted and records without
        // a guide entry.
        val id = manager.recordNow(1L, channel(stream = "999"), null)
        assertEquals(RecordingFailure.CHANNEL_GONE, until(id) { it.status == RecordingStatus.FAILED }.failure)
        // The same channel row is reused with its URL swapped to the DRM-flagged DASH stream.
        val sealed = manager.recordNow(1L, db.channelDao().getById(1L)!!.let { it.copy(streamUrl = it.streamUrl.replace("999.m3u8", "101.mpd?drm=1")) }, null)
        assertEquals(RecordingFailure.DRM_PROTECTED, until(sealed) { it.status == RecordingStatus.FAILED }.failure)
    }

    @Test
    fun aRuleSchedulesMatchingAiringsAndAPassedOneIsMarkedMissedOnRearm() = runBlocking {
        koin.get<SettingsRepository>().setRecordingPreRollMinutes(2)
        koin.get<SettingsRepository>().setRecordingPostRollMinutes(5)
        val channel = channel()
        val now = System.currentTimeMillis()
        db.epgDao().upsertProgrammes(
            listOf(
                EpgProgrammeEntity(sourceId = 1, epgChannelId = "alpha.news", startMs = now + 3_600_000, stopMs = now + 5_400_000, title = "The Quiz Show!"),
                EpgProgrammeEntity(sourceId = 1, epgChannelId = "alpha.news", startMs = now + 7_200_000, stopMs = now + 9_000_000, title = "Weather"),
            ),
        )
        // The rule's text differs in case, spacing and punctuation but matches after
        // normalisation. Weather doesn't match, so single() finds one row.
        manager.addRule(1L, channel, "the quiz  show")
        val scheduled = dao.scheduled().single()
        assertEquals("The Quiz Show!", scheduled.title)
        // Pre-roll (2 min) and post-roll (5 min) widen the window.
        assertEquals(now + 3_600_000 - 120_000, scheduled.startMs)
        assertEquals(now + 5_400_000 + 300_000, scheduled.stopMs)
        // ruleId ties the airing to the rule that booked it, which is what removeRule later goes
        // by.
        assertTrue(scheduled.ruleId != null)
        // An airing the user cancelled is not scheduled again by the next guide sync.
        manager.cancel(scheduled.id)
        // applyRules runs the matching again, as a guide sync would, and the cancelled airing
        // stays unbooked.
        manager.applyRules()
        assertTrue(dao.scheduled().isEmpty())

        // The copy carries the SCHEDULED status read earlier, so this brings the cancelled row
        // back with a window that ended an hour ago. rearmAll then marks it MISSED instead of
        // arming it.
        dao.update(scheduled.copy(startMs = now - 7_200_000, stopMs = now - 3_600_000))
        manager.rearmAll()
        assertEquals(RecordingStatus.MISSED, dao.getById(scheduled.id)!!.status)
    }

    @Test
    fun stoppingARunningRecordingKeepsWhatItCaptured() = runBlocking {
        val now = System.currentTimeMillis()
        val programme = EpgProgrammeEntity(sourceId = 1, epgChannelId = "alpha.news", startMs = now - 60_000, stopMs = now + 600_000, title = "Long News")
        val id = manager.recordNow(1L, channel(), programme)
        // Waits until progress shows bytes for this id so there is something to keep. The
        // programme still has ten minutes to run.
        until { manager.progress.value.any { it.id == id && it.bytes > 0 } }
        manager.stop(id)
        val done = until(id) { it.status == RecordingStatus.COMPLETED }
        assertTrue(done.bytes > 0)
        // The bytes recorded on the row match the file on disk.
        assertEquals(done.bytes, File(done.filePath!!).length())
    }

    @Test
    fun aRebootStartsTheRecordingsDueNowAndClosesTheCapturesItCutShort() = runBlocking {
        val ch = channel()
        val now = System.currentTimeMillis()
        // A partial file of two TS packets, as left by a capture that a reboot cut short.
        val cut = File(app.filesDir, "cut.ts").apply { writeBytes(ByteArray(2 * 188)) }
        fun due(status: RecordingStatus, path: String?) = RecordingEntity(
            profileId = 1, sourceId = ch.sourceId, channelId = ch.id, channelName = ch.name, streamUrl = ch.streamUrl, title = "News",
            programmeStartMs = now - 60_000, programmeStopMs = now + 1_500, startMs = now - 60_000, stopMs = now + 1_500, status = status, filePath = path,
        )
        // All three rows share a window that is open right now, and only the RECORDING row has a
        // file.
        val running = dao.upsert(due(RecordingStatus.RECORDING, cut.path))
        val stopping = dao.upsert(due(RecordingStatus.STOPPING, null))
        val scheduled = dao.upsert(due(RecordingStatus.SCHEDULED, null))
        // A STOPPING row reads back as one, and counts among the running.
        assertEquals(RecordingStatus.STOPPING, dao.getById(stopping)!!.status)
        // observeRunning returns the RECORDING and STOPPING rows but not the SCHEDULED one.
        assertEquals(setOf(running, stopping), dao.observeRunning().first().map { it.id }.toSet())
        manager.rearmAll()
        // rearmAll closes the RECORDING row as COMPLETED with its file's 376 bytes. It ends the
        // STOPPING row, which has no file path, as FAILED, and starts capturing the SCHEDULED row
        // because it is due now.
        assertEquals(RecordingStatus.COMPLETED to 2 * 188L, dao.getById(running)!!.let { it.status to it.bytes })
        assertEquals(RecordingStatus.FAILED, dao.getById(stopping)!!.status)
        assertTrue(until(scheduled) { it.status == RecordingStatus.COMPLETED }.bytes > 0)
    }

    @Test
    fun aRecordingOverlappingOnTheSameSourceIsReportedAsAClash() = runBlocking {
        // With no rolls, each booked window equals its programme's times exactly.
        koin.get<SettingsRepository>().apply { setRecordingPreRollMinutes(0); setRecordingPostRollMinutes(0) }
        val ch = channel()
        val now = System.currentTimeMillis()
        val id = manager.schedule(1L, ch, EpgProgrammeEntity(sourceId = 1, epgChannelId = "alpha.news", startMs = now + 3_600_000, stopMs = now + 7_200_000, title = "Quiz"))
        // The query window covers the second half of the booked hour, so it overlaps.
        assertEquals("Quiz", manager.clashWith(ch.sourceId, now + 5_400_000, now + 9_000_000)?.title)
        // Windows are half-open: one that starts as it ends does not clash, nor does one of another source.
        assertNull(manager.clashWith(ch.sourceId, now + 7_200_000, now + 9_000_000))
        assertNull(manager.clashWith(ch.sourceId + 1, now + 5_400_000, now + 9_000_000))
        // A cancelled recording no longer counts as a clash.
        manager.cancel(id)
        assertNull(manager.clashWith(ch.sourceId, now + 5_400_000, now + 9_000_000))
    }

    @Test
    fun stoppingASeriesDropsTheAiringsItScheduledAndKeepsAOneOff() = runBlocking {
        val ch = channel()
        val now = System.currentTimeMillis()
        val first = EpgProgrammeEntity(sourceId = 1, epgChannelId = "alpha.news", startMs = now + 3_600_000, stopMs = now + 5_400_000, title = "Quiz")
        // Two airings of Quiz. The one-off books the first, and the rule adds only the second, so
        // the first isn't booked twice.
        db.epgDao().upsertProgrammes(listOf(first, first.copy(startMs = now + 7_200_000, stopMs = now + 9_000_000)))
        val oneOff = manager.schedule(1L, ch, first)
        manager.addRule(1L, ch, "Quiz")
        assertEquals(2, dao.scheduled().size)
        // Removing the rule drops only the rows it booked, and the one-off keeps its row.
        manager.removeRule(dao.observeRules(1L).first().single())
        assertEquals(listOf(oneOff), dao.scheduled().map { it.id })
    }
}
