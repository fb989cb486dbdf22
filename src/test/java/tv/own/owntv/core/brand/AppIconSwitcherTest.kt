/*
 * Switches the launcher icon and checks the whole chain under Robolectric: the applied icon, the
 * enabled state of every launcher alias, the restart intent and the launch theme the alias leads
 * to. AppIconSwitcher.apply changes component enabled settings, and applied and launchComponent
 * read the result back. restart then hands the chosen component to AppRestartActivity.
 */
package tv.own.owntv.core.brand

import android.content.ComponentName
import android.content.pm.PackageManager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import tv.own.owntv.R
import tv.own.owntv.stillLaunchTheme

@RunWith(RobolectricTestRunner::class)
class AppIconSwitcherTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun switchingEnablesOneAliasAndRestartsIntoItWithItsLaunchTheme() {
        // Before any switch, the applied icon is PETROL.
        assertEquals(AppIcon.PETROL, AppIconSwitcher.applied(app))

        AppIconSwitcher.apply(app, AppIcon.COBALT)

        val pm = app.packageManager
        assertEquals(AppIcon.COBALT, AppIconSwitcher.applied(app))
        // After a switch only the chosen alias is enabled. icon.name is the assertion message, so
        // a failure names the alias.
        for (icon in AppIcon.entries) {
            val expected = if (icon == AppIcon.COBALT) PackageManager.COMPONENT_ENABLED_STATE_ENABLED
            else PackageManager.COMPONENT_ENABLED_STATE_DISABLED
            assertEquals(icon.name, expected, pm.getComponentEnabledSetting(AppIconSwitcher.component(app, icon)))
        }
        val launch = AppIconSwitcher.launchComponent(app)
        assertEquals(ComponentName(app, "tv.own.owntv.LauncherCobalt"), launch)

        // restart does not open the alias itself. It starts AppRestartActivity and passes the
        // alias's flattened name as an extra.
        AppIconSwitcher.restart(app)
        val restart = shadowOf(app).nextStartedActivity
        assertEquals(AppRestartActivity::class.java.name, restart.component!!.className)
        assertEquals(launch.flattenToString(), restart.getStringExtra(AppRestartActivity.EXTRA_COMPONENT))

        // The alias opens the Cobalt activity, whose theme is the Cobalt launch theme.
        val target = pm.getActivityInfo(launch, 0).targetActivity
        assertEquals("tv.own.owntv.MainActivityCobalt", target)
        assertEquals(R.style.Theme_OwnTV_Starting_Cobalt_Still, pm.getActivityInfo(ComponentName(app, target), 0).theme)
        // stillLaunchTheme for the applied icon must match the theme declared on the alias's
        // target activity.
        assertEquals(R.style.Theme_OwnTV_Starting_Cobalt_Still, stillLaunchTheme(AppIconSwitcher.applied(app)))
    }
}
