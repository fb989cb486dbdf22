/*
 * Keeps the currently resumed activity through app-wide lifecycle callbacks, so allow can clear
 * the keep-screen-on flag on that activity's window without being handed the activity.
 */
package tv.own.owntv.player

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import android.view.WindowManager

/** Lets the display sleep: the resumed activity stops keeping the screen on. */
class ScreenOff(context: Context) {
    /**
     * Volatile so that a write from a lifecycle callback is seen by a caller of allow on another
     * thread.
     */
    @Volatile private var resumed: Activity? = null

    init {
        (context.applicationContext as? Application)?.registerActivityLifecycleCallbacks(
            object : Application.ActivityLifecycleCallbacks {
                override fun onActivityResumed(activity: Activity) { resumed = activity }
                // Clears only when the paused activity is the one held, so a late pause of an
                // older activity keeps a newer one.
                override fun onActivityPaused(activity: Activity) { if (resumed === activity) resumed = null }
                override fun onActivityCreated(activity: Activity, state: Bundle?) = Unit
                override fun onActivityStarted(activity: Activity) = Unit
                override fun onActivityStopped(activity: Activity) = Unit
                override fun onActivitySaveInstanceState(activity: Activity, state: Bundle) = Unit
                override fun onActivityDestroyed(activity: Activity) = Unit
            },
        )
    }

    fun allow() {
        // Does nothing when no activity is resumed, including when the context's application
        // context was not an Application and no callbacks were registered.
        resumed?.window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }
}
