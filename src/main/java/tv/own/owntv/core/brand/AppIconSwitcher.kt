package tv.own.owntv.core.brand

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Process

/**
 * Switches the launcher icon by enabling one activity-alias and disabling the others, then restarts
 * the app through [AppRestartActivity] into the new launcher component.
 */
object AppIconSwitcher {

    fun component(context: Context, icon: AppIcon): ComponentName =
        ComponentName(context.packageName, "tv.own.owntv.${icon.aliasName}")

    /** The icon whose alias is enabled; an alias never switched keeps the manifest's state. */
    fun applied(context: Context): AppIcon {
        val pm = context.packageManager
        return AppIcon.entries.firstOrNull { icon ->
            when (pm.getComponentEnabledSetting(component(context, icon))) {
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED -> true
                PackageManager.COMPONENT_ENABLED_STATE_DEFAULT -> icon == AppIcon.DEFAULT
                else -> false
            }
        } ?: AppIcon.DEFAULT
    }

    /** The launcher component of the applied icon, for intents that open the app. */
    fun launchComponent(context: Context): ComponentName = component(context, applied(context))

    /** Enables [icon]'s alias and disables every other one. */
    fun apply(context: Context, icon: AppIcon) {
        val pm = context.packageManager
        // Enable first, so the launcher never sees the app without an entry.
        pm.setComponentEnabledSetting(
            component(context, icon),
            PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
            PackageManager.DONT_KILL_APP,
        )
        for (other in AppIcon.entries) {
            if (other == icon) continue
            pm.setComponentEnabledSetting(
                component(context, other),
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP,
            )
        }
    }

    /** Restarts the app into the applied icon's component. */
    fun restart(context: Context) {
        val intent = Intent(context, AppRestartActivity::class.java)
            .putExtra(AppRestartActivity.EXTRA_PID, Process.myPid())
            .putExtra(AppRestartActivity.EXTRA_COMPONENT, launchComponent(context).flattenToString())
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }
}
