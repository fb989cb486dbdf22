package tv.own.owntv.core.sports

import android.app.NotificationManager
import android.content.Context
import android.util.Log
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.first
import tv.own.owntv.core.settings.SettingsRepository
import tv.own.owntv.core.sports.model.Match

/**
 * Checks one watched match, or posts one reminder, per run and arms the
 * next check itself.
 *
 * Every return is success; a failed check logs and arms the next one.
 */
class MatchAlertWorker(
    appContext: Context,
    params: WorkerParameters,
    private val source: SportsSource,
    private val scheduler: MatchAlertScheduler,
    private val notifications: MatchNotifications,
    private val settings: SettingsRepository,
) : CoroutineWorker(appContext, params) {

    override suspend fun doWork(): Result {
        // Input without a match key ends the run with nothing retried.
        val key = inputData.getString(KEY_MATCH) ?: return Result.success()
        val isReminder = inputData.getBoolean(KEY_REMINDER, false)
        val state = scheduler.state()

        if (isReminder) {
            state.reminders[key]?.let { notifications.postReminder(it.match, it.leadMinutes, it.channels) }
            // Cleared even when no reminder was stored, so a stale reminder entry never lingers.
            scheduler.cancelReminder(key)
            return Result.success()
        }

        val watched = state.watched[key] ?: return Result.success()
        // Re-read the config: alerts may have been turned off since this
        // chain started.
        val config = settings.activeSportsConfig.first()
        if (!MatchAlertHost.backgroundAllowed || !config.alerts.enabled || !config.alerts.whenClosed) {
            // Ending the chain here means re-enabling alerts needs a fresh enqueue.
            scheduler.stopWatching(key)
            return Result.success()
        }

        val league = SportsCatalog.league(watched.feed)
        if (league == null) {
            scheduler.stopWatching(key)
            return Result.success()
        }

        val match = try {
            source.scoreboard(league).firstOrNull { it.key == key }
        } catch (e: CancellationException) {
            // Kotlin coroutine cancellation is this same exception type, so it must be rethrown.
            // Otherwise the generic catch below would swallow a cancelled run and arm another
            // check.
            throw e
        } catch (e: Exception) {
            Log.w("OwnTV-Sports", "alert check failed ${e.javaClass.simpleName}")
            // Keep the chain alive; the next check may succeed.
            scheduler.armNextCheck(key)
            return Result.success()
        }

        if (match == null) {
            // Off the scoreboard: give up once the match started more than
            // a day ago, otherwise check again later.
            val age = System.currentTimeMillis() - watched.startMs
            if (age > GIVE_UP_MS) scheduler.stopWatching(key) else scheduler.armNextCheck(key)
            return Result.success()
        }

        // seen is null on a match's first check.
        val alerts = MatchAlertDiff.diff(state.seen[key], match, config.alerts.kinds)
        notifications.post(alerts)
        // The live card is updated in place on every check; the final look leaves it dismissable.
        val stop = scheduler.stopIntent(key)
        if (stop != null && config.alerts.liveCard && key !in state.stopped && notifications.canPost()) {
            applicationContext.getSystemService(NotificationManager::class.java)
                ?.notify(MatchNotifications.TAG_LIVE, key.hashCode(), notifications.liveCard(match, stop))
        }

        if (MatchAlertDiff.finished(match)) {
            // One last look at the result, then it is done.
            scheduler.stopWatching(key)
            return Result.success()
        }
        // Storing the new snapshot after posting makes the next diff compare against what this run
        // already reported. Finished matches skip this because they are no longer watched.
        scheduler.update { current ->
            current.copy(
                watched = current.watched + (key to match),
                seen = current.seen + (key to AlertSnapshot.of(match)),
            )
        }
        scheduler.armNextCheck(key)
        return Result.success()
    }

    companion object {

        private const val KEY_MATCH = "match"
        private const val KEY_REMINDER = "reminder"

        // A match missing from the scoreboard a day after its start is no
        // longer checked.
        private const val GIVE_UP_MS = 24 * 60 * 60_000L

        /** Enqueues one unique check per match and kind; an already pending
         *  one is kept. */
        fun enqueue(context: Context, key: String, reminder: Boolean) {
            val request = OneTimeWorkRequestBuilder<MatchAlertWorker>()
                .setInputData(
                    workDataOf(
                        KEY_MATCH to key,
                        KEY_REMINDER to reminder,
                    ),
                )
                .setConstraints(
                    Constraints.Builder()
                        .setRequiredNetworkType(if (reminder) NetworkType.NOT_REQUIRED else NetworkType.CONNECTED)
                        .build(),
                )
                .build()
            // The name holds both kind and key, so a reminder and a check for one match never
            // replace each other.
            WorkManager.getInstance(context).enqueueUniqueWork(
                "owntv-sports-${if (reminder) "reminder" else "alert"}-$key",
                ExistingWorkPolicy.KEEP,
                request,
            )
        }
    }
}
