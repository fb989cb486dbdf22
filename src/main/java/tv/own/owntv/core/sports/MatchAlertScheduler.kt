package tv.own.owntv.core.sports

import android.app.AlarmManager
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.util.Log
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import tv.own.owntv.core.settings.SettingsRepository
import tv.own.owntv.core.sports.model.Match
import tv.own.owntv.core.sports.model.MatchState

/**
 * Decides what to arm, and arms it through [AlarmManager].
 *
 * [plan] is a pure function of (what we were watching, what is on now, what the settings allow,
 * whether we may). Everything that touches [AlarmManager] is a thin effect around its result.
 */
class MatchAlertScheduler(
    private val context: Context,
    private val settings: SettingsRepository,
    dir: File,
    private val clock: () -> Long = System::currentTimeMillis,
) {
    /** The result of one planning pass. */
    data class SyncPlan(
        val state: AlertState,
        /** Watched keys that are no longer watched; their alarms are cancelled. */
        val cancel: Set<String>,
        /** Newly wanted matches to arm at their start. */
        val arm: List<Match>,
    )

    private val file = File(dir, FILE)
    private val lock = Mutex()
    private val alarms = context.getSystemService(AlarmManager::class.java)

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    suspend fun state(): AlertState = lock.withLock { read() }

    /** Read, change, write, under one lock. */
    suspend fun update(transform: (AlertState) -> AlertState): AlertState = lock.withLock {
        // The transform runs while holding the non-reentrant mutex, so it must not call state() or
        // update(), or it waits forever.
        transform(read()).also { write(it) }
    }

    /**
     * A missing or unreadable file hands null to fromJson.
     */
    private fun read(): AlertState =
        runCatching { file.takeIf { it.isFile }?.readText() }.getOrNull().let(AlertState::fromJson)

    /** Writes to a temporary file first and renames it over the old one. */
    private fun write(s: AlertState) {
        runCatching {
            file.parentFile?.mkdirs()
            val tmp = File(file.parentFile, "$FILE.tmp")
            tmp.writeText(s.toJson(clock()))
            // If the rename fails, the old file is deleted and the rename tried once more; a crash
            // in between leaves only the .tmp file.
            if (!tmp.renameTo(file)) {
                file.delete()
                tmp.renameTo(file)
            }
        }.onFailure {
            Log.w(TAG, "alert state write failed: ${it.javaClass.simpleName}")
        }
    }

    /** Start following the board and config. */
    fun follow(board: Flow<SportsBoard>, config: Flow<SportsConfig>) {
        scope.launch {
            // Emits only once both flows have emitted; a failing sync is swallowed so following
            // goes on.
            board.combine(config) { b, c -> b to c }.collect { (b, c) ->
                runCatching { sync(b.matches, c, c.leagues.toSet()) }
            }
        }
    }

    /** Align the watch list and the alarms with reality. */
    suspend fun sync(matches: List<Match>, config: SportsConfig, followedLeagues: Set<String>) {
        // Placeholder only; the update lambda always replaces it before the lock is released, and
        // the alarms below are touched only after the new state is written.
        var plan = SyncPlan(AlertState(), emptySet(), emptyList())
        update { s ->
            Companion.plan(s, matches, config, followedLeagues, MatchAlertHost.backgroundAllowed)
                .also { plan = it }
                .state
        }

        for (key in plan.cancel) cancel(alertUri(key))
        val now = clock()
        // An already started match fires at once instead of at a past time: start 10:00, now
        // 10:05, armed for 10:05.
        for (match in plan.arm) arm(alertUri(match.key), maxOf(match.startMs, now))
    }

    /**
     * Re-arm every watched match and pending reminder, or cancel the watched alarms when
     * background work is not allowed.
     */
    suspend fun rearmAll() {
        val s = state()
        if (MatchAlertHost.backgroundAllowed) {
            val now = clock()
            for ((key, m) in s.watched) arm(alertUri(key), maxOf(m.startMs, now))
            // Reminders whose time has passed are not armed but stay in the state.
            for ((key, r) in s.reminders) if (r.atMs > now) arm(reminderUri(key), r.atMs)
        } else {
            cancelAll()
        }
    }

    // --- Per-match reminders -----------------------------------------------------------------

    /**
     * Remind on one match, whether or not its league is followed. Returns false when background
     * work is not allowed or the match has already started.
     */
    suspend fun remind(match: Match, leadMinutes: Int, channels: List<String>): Boolean {
        if (!MatchAlertHost.backgroundAllowed) return false
        val reminder = AlertState.Reminder(match, leadMinutes, channels)
        if (match.startMs <= clock()) return false
        update { it.copy(reminders = it.reminders + (match.key to reminder)) }
        // If the reminder time has passed but kickoff has not, it fires right away.
        arm(reminderUri(match.key), maxOf(reminder.atMs, clock()))
        return true
    }

    suspend fun cancelReminder(key: String) {
        update { it.copy(reminders = it.reminders - key) }
        cancel(reminderUri(key))
    }

    // --- called by the receiver --------------------------------------------------------------

    /** Arm the next tick for a watched match. */
    internal fun armNextCheck(key: String) = arm(alertUri(key), clock() + CHECK_EVERY_MS)

    /** Finished, or given up on: stop. */
    internal suspend fun stopWatching(key: String) {
        // The snapshot goes too, so the next plan cannot keep the match.
        update { it.copy(watched = it.watched - key, seen = it.seen - key, stopped = it.stopped - key) }
        cancel(alertUri(key))
    }

    /** The live card's Stop updates action: sent to the receiver with this match's alert URI. */
    internal fun stopIntent(key: String) = pendingIntent(alertUri(key), MatchAlertReceiver.ACTION_STOP_UPDATES)

    /** Stop updates: the card goes and is not posted again for this match while it is watched. */
    internal suspend fun stopCard(key: String) {
        update { if (key in it.watched) it.copy(stopped = it.stopped + key) else it }
        context.getSystemService(NotificationManager::class.java)?.cancel(MatchNotifications.TAG_LIVE, key.hashCode())
    }

    /**
     * Only alarms are cancelled; the stored state and reminder alarms are left as they are.
     */
    private suspend fun cancelAll() {
        val current = state()
        for (key in current.watched.keys) cancel(alertUri(key))
    }

    // --- plumbing ----------------------------------------------------------------------------

    /** Exact alarms need a grant from Android 12 on; without it alarms are inexact. */
    private fun canBeExact(): Boolean =
        alarms?.let { Build.VERSION.SDK_INT < Build.VERSION_CODES.S || it.canScheduleExactAlarms() }
            ?: false

    private fun arm(uri: String, atMs: Long) {
        val manager = alarms ?: return
        val pi = pendingIntent(uri) ?: return
        runCatching {
            if (canBeExact()) manager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, atMs, pi)
            else manager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, atMs, pi)
        }.onFailure { Log.w(TAG, "could not arm $uri: ${it.message}") }
    }

    private fun cancel(uri: String) {
        val manager = alarms ?: return
        pendingIntent(uri)?.let(manager::cancel)
    }

    /**
     * The same URI always yields an equal PendingIntent, so arming again replaces the earlier
     * alarm and cancel finds it.
     */
    private fun pendingIntent(uri: String, act: String = MatchAlertReceiver.ACTION_MATCH_DUE): PendingIntent? {
        val intent = Intent(context, MatchAlertReceiver::class.java).apply {
            action = act
            data = Uri.parse(uri)
        }
        return runCatching {
            // The data URI above is what tells two matches' alarms apart.
            PendingIntent.getBroadcast(
                context,
                uri.hashCode(),
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
        }.getOrNull()
    }

    companion object {
        private const val FILE = "alerts.json"
        const val TAG = "OwnTV-Sports"
        const val CHECK_EVERY_MS = 60_000L
        private const val ALERT_SCHEME = "owntv://match-alert/"
        private const val REMINDER_SCHEME = "owntv://match-reminder/"

        /**
         * Encoding keeps the key in one path segment; alert and reminder URIs differ, so their
         * alarms never replace each other.
         */
        fun alertUri(key: String) = ALERT_SCHEME + Uri.encode(key)

        fun reminderUri(key: String) = REMINDER_SCHEME + Uri.encode(key)

        /**
         * Which matches to watch, and what to do about the rest.
         *
         * When alerts are off or background work is not allowed, nothing is watched and every
         * previously watched match is cancelled.
         */
        fun plan(
            s: AlertState,
            matches: List<Match>,
            config: SportsConfig,
            followedLeagues: Set<String>,
            backgroundAllowed: Boolean,
        ): SyncPlan {
            // All three must hold; any one false empties the watch list and cancels every watched
            // alarm.
            val on = backgroundAllowed && config.alerts.enabled && config.alerts.whenClosed
            val wanted = if (!on) emptyMap() else
                matches.filter {
                    it.state == MatchState.PRE || it.state == MatchState.IN
                }.filter { MatchAlertDiff.wants(config, followedLeagues, it) }
                    .associateBy { it.key }

            // Watched matches that already have a snapshot stay watched while alerts are on.
            val kept = if (on) s.watched.filterKeys { key -> key in s.seen } else emptyMap()
            // On a shared key the kept entry wins, so a watched match keeps its stored record
            // rather than the fresh one.
            val next = kept + wanted.filterKeys { it !in kept }

            // New matches are armed unless they were already watched and have started.
            val arm = wanted.filterKeys { it !in kept }.values.filter {
                // A match that was watched without a snapshot and has already started is not armed
                // again here; only matches still before kickoff, or never watched before, are
                // armed.
                it.state == MatchState.PRE || it.key !in s.watched
            }
            // Everything watched that did not survive into the next watch list loses its alarm,
            // including watched matches with no snapshot.
            val cancel = s.watched.keys - next.keys

            // Snapshots are trimmed to the new watch list, so a dropped match leaves no stale
            // entry behind.
            return SyncPlan(s.copy(watched = next, seen = s.seen.filterKeys(next::containsKey)), cancel, arm)
        }
    }
}
