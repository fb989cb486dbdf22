package tv.own.owntv.core.brand

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.os.Bundle
import android.os.Process

/**
 * Invisible trampoline that restarts the application:
 *
 *  1. kills the process passed via [EXTRA_PID] if it is not this one,
 *  2. starts the launcher activity passed via [EXTRA_COMPONENT] in a new task
 *     ([Intent.FLAG_ACTIVITY_NEW_TASK] with [Intent.FLAG_ACTIVITY_MULTIPLE_TASK]),
 *  3. exits the current process.
 */
class AppRestartActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val targetPid = intent.getIntExtra(EXTRA_PID, -1)
        // Default -1 means no pid was passed. This process is never killed here, because it still
        // has to start the launcher activity below.
        if (targetPid > 0 && targetPid != Process.myPid()) {
            Process.killProcess(targetPid)
        }

        // A missing or unparsable component skips the relaunch, but the process still exits below.
        val component = intent.getStringExtra(EXTRA_COMPONENT)
            ?.let { ComponentName.unflattenFromString(it) }

        if (component != null) {
            val restart = Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER)
                .setComponent(component)
                .addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK or
                    Intent.FLAG_ACTIVITY_MULTIPLE_TASK
                )
            startActivity(restart)
        }

        finish()
        // Runs only after startActivity has been issued. Exiting earlier would drop the restart
        // request.
        Runtime.getRuntime().exit(0)
    }

    companion object {
        const val EXTRA_PID = "pid"
        const val EXTRA_COMPONENT = "component"
    }
}
