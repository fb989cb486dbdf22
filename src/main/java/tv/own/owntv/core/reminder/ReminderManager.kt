package tv.own.owntv.core.reminder

import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.transformLatest
import tv.own.owntv.core.database.dao.ReminderDao
import tv.own.owntv.core.database.entity.ReminderEntity

/**
 * Programme reminders: stored in [ReminderDao], due [ReminderEntity.leadMinutes] before the
 * programme starts, and due until it is dismissed or the programme ends.
 */
class ReminderManager(private val dao: ReminderDao) {
    /**
     * Adds a reminder for the programme [title] on [channelId] over [startMs, stopMs). False when
     * the programme has already ended or the channel already has a reminder at that start.
     */
    @Suppress("UNUSED_PARAMETER")
    suspend fun add(
        profileId: Long,
        channelId: Long,
        channelName: String?,
        epgChannelId: String?,
        title: String,
        startMs: Long,
        stopMs: Long,
        leadMinutes: Int,
    ): Boolean {
        if (stopMs <= System.currentTimeMillis() || dao.countFor(channelId, startMs) > 0) return false
        dao.insert(ReminderEntity(channelId = channelId, title = title, startMs = startMs, stopMs = stopMs, leadMinutes = leadMinutes))
        return true
    }

    suspend fun dismiss(id: Long) = dao.delete(id)

    /** Reminders of programmes starting at [nowMs] or later. */
    fun observe(nowMs: Long): Flow<List<ReminderEntity>> = dao.observeFrom(nowMs)

    /**
     * The reminders due now, soonest first; emits again when the next one falls due or a due
     * programme ends.
     */
    @OptIn(ExperimentalCoroutinesApi::class)
    val due: Flow<List<ReminderEntity>> = flow {
        emitAll(dao.observeUnfinished(System.currentTimeMillis()))
    }.transformLatest { all ->
        while (true) {
            val now = System.currentTimeMillis()
            emit(all.filter { it.dueAtMs <= now && it.stopMs > now })
            val next = all.flatMap { listOf(it.dueAtMs, it.stopMs) }.filter { it > now }.minOrNull() ?: break
            delay(next - now)
        }
    }
}
