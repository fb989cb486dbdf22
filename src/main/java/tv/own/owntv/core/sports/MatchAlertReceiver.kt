package tv.own.owntv.core.sports

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.Uri
import kotlinx.coroutines.launch
import org.koin.core.context.GlobalContext

/**
 * Entry point for match alarms. It does no work itself; it only turns the alarm
 * into a worker job for the match id in the alarm's URI.
 */
class MatchAlertReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // Ignore any other action.
        if (intent.action != ACTION_MATCH_DUE && intent.action != ACTION_STOP_UPDATES) return
        // An alarm without a data URI carries no match id and is dropped.
        val data = intent.data?.toString() ?: return
        val isReminder = data.startsWith(REMINDER_PREFIX)
        val matchId = Uri.decode(data.substringAfterLast('/'))
        if (intent.action == ACTION_STOP_UPDATES) {
            // The live card's Stop updates; goAsync keeps the broadcast alive until it is stored.
            val pending = goAsync()
            receiverScope.launch {
                try { GlobalContext.get().get<MatchAlertScheduler>().stopCard(matchId) } finally { pending.finish() }
            }
            return
        }
        MatchAlertWorker.enqueue(context, matchId, isReminder)
    }

    companion object {
        const val ACTION_MATCH_DUE = "tv.own.owntv.core.action.MATCH_DUE"
        const val ACTION_STOP_UPDATES = "tv.own.owntv.core.action.MATCH_STOP_UPDATES"
        const val REMINDER_PREFIX = "owntv://match-reminder/"
    }
}
