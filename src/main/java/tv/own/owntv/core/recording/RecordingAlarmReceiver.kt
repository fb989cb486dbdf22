/*
 * Handles two kinds of broadcast. A recording's alarm names its row id in the intent data, and
 * that id is queued as a worker. Boot and app-update broadcasts make the recording manager arm
 * every alarm again on a background coroutine.
 */
package tv.own.owntv.core.recording

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.koin.core.context.GlobalContext

/**
 * A recording's alarm (action [ACTION_RECORDING_DUE], data `owntv://recording/{id}`) starts its
 * worker; after a reboot or an update the alarms are armed again.
 */
class RecordingAlarmReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
            ACTION_RECORDING_DUE -> {
                // A missing or non-numeric id ends the broadcast without doing anything.
                val id = intent.data?.lastPathSegment?.toLongOrNull() ?: return
                RecordingWorker.enqueue(context, id)
            }
            Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_MY_PACKAGE_REPLACED -> {
                // goAsync keeps the broadcast alive after onReceive returns. The finally calls
                // finish even when rearming throws.
                val pending = goAsync()
                scope.launch {
                    try {
                        GlobalContext.get().get<RecordingManager>().rearmAll()
                    } finally {
                        pending.finish()
                    }
                }
            }
        }
    }

    companion object {
        const val ACTION_RECORDING_DUE = "tv.own.owntv.core.action.RECORDING_DUE"
        /**
         * SupervisorJob keeps one failed rearm from cancelling the scope for later broadcasts.
         */
        private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    }
}
