package tv.own.owntv.core.recording

import android.content.Context
import java.io.File
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import tv.own.owntv.core.database.dao.ChannelDao
import tv.own.owntv.core.database.dao.EpgDao
import tv.own.owntv.core.database.dao.RecordingDao
import tv.own.owntv.core.database.entity.ChannelEntity
import tv.own.owntv.core.database.entity.EpgProgrammeEntity
import tv.own.owntv.core.database.entity.RecordingEntity
import tv.own.owntv.core.database.entity.RecordingRuleEntity
import tv.own.owntv.core.model.RecordingFailure
import tv.own.owntv.core.model.RecordingStatus
import tv.own.owntv.core.settings.SettingsRepository

/**
 * Recordings of live TV: one-off recordings of a guide programme or of what is on now (with the
 * pre/post roll from settings), standing rules that record a title on a channel, and their alarms.
 */
class RecordingManager(
    private val context: Context,
    private val recordingDao: RecordingDao,
    private val channelDao: ChannelDao,
    private val epgDao: EpgDao,
    private val scheduler: RecordingScheduler,
    private val engine: RecordingEngine,
    private val settings: SettingsRepository,
    private val clock: () -> Long = System::currentTimeMillis,
) {
    fun observe(profileId: Long): Flow<List<RecordingEntity>> = recordingDao.observeForProfile(profileId)

    fun observeRunning(): Flow<List<RecordingEntity>> = recordingDao.observeRunning()

    fun observeRules(profileId: Long): Flow<List<RecordingRuleEntity>> = recordingDao.observeRules(profileId)

    /** The recordings capturing now, for the status line. */
    val progress: StateFlow<List<RecordingProgress>> get() = engine.progress

    /** Records [programme] of [channel]; a programme already recorded keeps its recording. */
    suspend fun schedule(profileId: Long, channel: ChannelEntity, programme: EpgProgrammeEntity, ruleId: Long? = null): Long =
        schedule(profileId, channel, programme.title, programme.description, programme.startMs, programme.stopMs, ruleId)

    /** Records what [channel] plays now: until the end of [programme], or an hour without one. */
    suspend fun recordNow(profileId: Long, channel: ChannelEntity, programme: EpgProgrammeEntity?): Long {
        val now = clock()
        programme?.let { p ->
            recordingDao.forProgramme(profileId, channel.id, p.startMs)
                ?.takeIf { it.status == RecordingStatus.SCHEDULED || it.status == RecordingStatus.RECORDING }
                ?.let { return it.id }
        }
        return schedule(profileId, channel, programme?.title ?: channel.name, programme?.description,
            now, programme?.stopMs ?: (now + RECORD_NOW_MS), null, preRoll = false)
    }

    /** Records the ended [programme] at once from [archiveUrl], its channel's archive. */
    suspend fun recordArchive(profileId: Long, channel: ChannelEntity, programme: EpgProgrammeEntity, archiveUrl: String): Long =
        schedule(profileId, channel.copy(streamUrl = archiveUrl), programme.title, programme.description,
            programme.startMs, programme.stopMs, null, preRoll = false, captureFrom = clock())

    private suspend fun schedule(
        profileId: Long,
        channel: ChannelEntity,
        title: String,
        description: String?,
        startMs: Long,
        stopMs: Long,
        ruleId: Long?,
        preRoll: Boolean = true,
        captureFrom: Long? = null,
    ): Long {
        recordingDao.forProgramme(profileId, channel.id, startMs)
            ?.takeIf { it.status == RecordingStatus.SCHEDULED || it.status == RecordingStatus.RECORDING }
            ?.let { return it.id }
        val pre = if (preRoll) settings.recordingPreRollMinutes.first() * MINUTE else 0L
        val post = settings.recordingPostRollMinutes.first() * MINUTE
        val entity = RecordingEntity(
            profileId = profileId,
            sourceId = channel.sourceId,
            channelId = channel.id,
            channelName = channel.name,
            channelIconUrl = channel.logoUrl,
            epgChannelId = channel.epgChannelId,
            streamUrl = channel.streamUrl,
            httpHeaders = channel.httpHeaders,
            title = title,
            description = description,
            programmeStartMs = startMs,
            programmeStopMs = stopMs,
            // An archive is captured from [captureFrom] for as long as the programme lasts.
            startMs = captureFrom ?: (startMs - pre),
            stopMs = (captureFrom?.minus(startMs) ?: 0L) + stopMs + post,
            ruleId = ruleId,
        )
        val id = recordingDao.upsert(entity)
        val wakeAt = RecordingSchedule.wakeAtFor(entity, clock()) ?: return id
        if (wakeAt <= clock()) RecordingWorker.enqueue(context, id) else scheduler.arm(id, wakeAt)
        return id
    }

    /** Ends a running recording now; what was captured is kept. */
    suspend fun stop(id: Long) = engine.stop(id)

    /** Drops a scheduled recording before it starts. */
    suspend fun cancel(id: Long) {
        val rec = recordingDao.getById(id) ?: return
        scheduler.cancel(id)
        RecordingWorker.cancel(context, id)
        if (rec.status == RecordingStatus.SCHEDULED) {
            val now = clock()
            recordingDao.updateProgress(id, RecordingStatus.CANCELLED, RecordingFailure.NONE, 0L, null, null, now, now)
        }
    }

    /** Removes a recording and its file. */
    suspend fun delete(id: Long) {
        engine.stop(id)
        cancel(id)
        val rec = recordingDao.getById(id) ?: return
        rec.filePath?.let { File(it).delete() }
        recordingDao.delete(rec)
    }

    /** Records every coming airing of [title] on [channel]. */
    suspend fun addRule(profileId: Long, channel: ChannelEntity, title: String): Long {
        val key = normalizeTitle(title)
        recordingDao.findRule(profileId, channel.id, key)?.let { return it.id }
        val id = recordingDao.upsertRule(
            RecordingRuleEntity(
                profileId = profileId,
                sourceId = channel.sourceId,
                channelId = channel.id,
                channelName = channel.name,
                epgChannelId = channel.epgChannelId,
                title = title,
                titleKey = key,
            ),
        )
        applyRules()
        return id
    }

    /** Ends [rule]: the airings it scheduled that have not started go with it. */
    suspend fun removeRule(rule: RecordingRuleEntity) {
        recordingDao.deleteRule(rule)
        recordingDao.scheduled().filter { it.ruleId == rule.id }.forEach { delete(it.id) }
    }

    /**
     * Schedules the coming guide programmes that an enabled rule matches by normalised title; an
     * airing that already has a recording (one the user cancelled too) is left as it is.
     */
    suspend fun applyRules() {
        val now = clock()
        for (rule in recordingDao.enabledRules()) {
            val channel = channelDao.getById(rule.channelId) ?: continue
            val epgId = channel.epgChannelId ?: rule.epgChannelId ?: continue
            epgDao.upcoming(epgId, now, RULE_LOOKAHEAD).first()
                .filter { normalizeTitle(it.title) == rule.titleKey && recordingDao.forProgramme(rule.profileId, channel.id, it.startMs) == null }
                .forEach { schedule(rule.profileId, channel, it, rule.id) }
        }
    }

    /**
     * Catches up after a reboot or a restart: a recording due now starts at once, and one whose capture was cut short
     * keeps what it wrote; then the alarms are armed again and the recordings whose time has passed are marked.
     */
    suspend fun rearmAll() {
        for (rec in recordingDao.dueAt(clock())) {
            if (rec.status == RecordingStatus.SCHEDULED) RecordingWorker.enqueue(context, rec.id) else engine.closeCutShort(rec)
        }
        scheduler.rearmAll()
    }

    /** A scheduled or running recording of [sourceId] whose window overlaps [startMs, stopMs): the guide warns of it. */
    suspend fun clashWith(sourceId: Long, startMs: Long, stopMs: Long): RecordingEntity? =
        recordingDao.overlapping(sourceId, startMs, stopMs).firstOrNull()

    fun storageInfo(): RecordingStorageInfo {
        val dir = engine.directory()
        return RecordingStorageInfo(dir.usableSpace, dir.totalSpace, RESERVE_BYTES)
    }

    companion object {
        private const val MINUTE = 60_000L
        private const val RECORD_NOW_MS = 60 * MINUTE
        private const val RULE_LOOKAHEAD = 200
        private const val RESERVE_BYTES = 500L * 1024 * 1024

        /** Case, punctuation and spacing don't tell two titles apart. */
        fun normalizeTitle(title: String): String =
            title.lowercase().replace(Regex("""[^\p{L}\p{N}]+"""), " ").trim()
    }
}
