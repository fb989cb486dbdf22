/*
 * Checks under Robolectric that the app's resources resolve as its code uses them. It covers
 * string ids that core code refers to, plural and formatted strings filled with the caller's
 * arguments, a still starting theme's status bar colour, and a drawable that must load.
 */
package tv.own.owntv

import android.app.Application
import android.util.TypedValue
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import tv.own.owntv.core.util.FriendlySyncFailure
import tv.own.owntv.features.settings.SETTING_HELP
import tv.own.owntv.features.settings.SETTING_LINE
import tv.own.owntv.player.ZoomMode

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ResourcesTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun coreIdsResolveToTheSameResourcesAsTheAppIds() {
        // Core code and the app must share one integer for this string, or the label lookups in
        // core would load another string.
        assertEquals(R.string.player_zoom_fit_screen, ZoomMode.FIT.labelRes)
        assertEquals("Fit screen", context.getString(ZoomMode.FIT.labelRes))
        // aapt gives the app's R the ids that core/R.java commits.
        assertEquals(0x7f110ab2, R.string.setup_phone_background_description)
        (SETTING_LINE.values + SETTING_HELP.values + FriendlySyncFailure.entries.map { it.textRes })
            .forEach { assertTrue(context.getString(it).isNotBlank()) }
    }

    @Test
    fun pluralsAndFormattedStringsTakeTheCallersArguments() {
        val res = context.resources
        // The quantity only chooses the plural form, so the channel name and the count are passed
        // again as format arguments.
        assertEquals("On BBC One and 1 more channel", res.getQuantityString(R.plurals.sports_reminder_on_more, 1, "BBC One", 1))
        assertEquals("On BBC One and 3 more channels", res.getQuantityString(R.plurals.sports_reminder_on_more, 3, "BBC One", 3))
        assertEquals("Server error (503)", context.getString(R.string.content_downloads_reason_with_code, "Server error", "503"))
        assertEquals("50%", context.getString(R.string.common_percent, 50))
    }

    @Test
    fun stillLaunchThemesTakeTheIconColour() {
        val theme = context.resources.newTheme().apply { applyStyle(R.style.Theme_OwnTV_Starting_Tomato_Still, true) }
        val value = TypedValue()
        // Passing true resolves references, so value.data holds the colour itself and not a
        // reference to it.
        theme.resolveAttribute(android.R.attr.statusBarColor, value, true)
        assertEquals(context.getColor(tv.own.owntv.core.R.color.owntv_icon_bg_tomato), value.data)
        assertNotNull(context.getDrawable(R.drawable.ic_opensubtitles_logo))
    }
}
