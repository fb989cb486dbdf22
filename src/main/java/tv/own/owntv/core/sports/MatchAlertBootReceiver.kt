package tv.own.owntv.core.sports

import android.app.AlarmManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import kotlinx.coroutines.launch
import org.koin.core.annotation.KoinInternalApi
import org.koin.core.context.GlobalContext

/**
 * Re-arms pending match alarms after a reboot, a package update or a change of
 * the exact-alarm permission.
 */
class MatchAlertBootReceiver : BroadcastReceiver() {

    @OptIn(KoinInternalApi::class)
    override fun onReceive(context: Context, intent: Intent) {
        // Any other broadcast is dropped before any work starts.
        if (intent.action !in HANDLED) return
        // goAsync keeps the broadcast alive past onReceive while the coroutine re-arms alarms;
        // finish() must run exactly once, so it sits in finally.
        val pending = goAsync()
        receiverScope.launch {
            try {
                GlobalContext.get().scopeRegistry.rootScope.get<MatchAlertScheduler>().rearmAll()
            } catch (t: Throwable) {
                // Failures are ignored; the broadcast is finished either way.
            } finally {
                pending.finish()
            }
        }
    }

    private companion object {
        val HANDLED = setOf(
            Intent.ACTION_BOOT_COMPLETED,
            Intent.ACTION_MY_PACKAGE_REPLACED,
            AlarmManager.ACTION_SCHEDULE_EXACT_ALARM_PERMISSION_STATE_CHANGED,
        )
    }
}
