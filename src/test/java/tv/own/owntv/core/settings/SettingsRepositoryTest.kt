/*
 * Tests SettingsRepository as the app builds it through Koin's core module. Setters are read back
 * through their flows, profile-scoped values follow the active profile, and the one-time
 * migrations are run both on a bare Preferences map and through the repository. Backup import is
 * checked to drop unknown profiles and remap source ids, and export to round-trip. Stored sports
 * settings are checked for sanitising.
 */
package tv.own.owntv.core.settings

import androidx.datastore.preferences.core.mutablePreferencesOf
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.koin.android.ext.koin.androidContext
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import tv.own.owntv.core.di.coreModule
import tv.own.owntv.core.settings.SettingsRepository.Keys
import tv.own.owntv.core.sports.SportsConfig
import tv.own.owntv.core.util.Pin

@RunWith(RobolectricTestRunner::class)
class SettingsRepositoryTest {
    /** The repository as the app builds it, from the Koin core module. */
    private fun repository(): SettingsRepository {
        // Koin is stopped right after the lookup so that the next test can start a fresh
        // container. The returned instance outlives the container.
        val koin = startKoin { androidContext(RuntimeEnvironment.getApplication()); modules(coreModule) }.koin
        return koin.get<SettingsRepository>().also { stopKoin() }
    }

    @Test
    fun settersAreReadBackThroughTheirFlows() = runBlocking {
        val settings = repository()
        settings.setBrandAccentTriangle(false)
        assertFalse(settings.brandAccentTriangle.first())
        settings.setBackgroundDim(95)
        // A dim of 95 is capped, so the background reads back 90.
        assertEquals(90, settings.background.first().dimPct)
        settings.setNavStyle(SettingsRepository.NavStyle.DOCKED)
        assertEquals(SettingsRepository.NavStyle.DOCKED, settings.navStyle.first())
        settings.setHideNewCategoriesDefault(41, true)
        assertTrue(settings.hideNewCategoriesDefault(41).first())
        // The hide-new-categories flag is kept per id. Profile 42 was never set and reads false.
        assertFalse(settings.hideNewCategoriesDefault(42).first())
        settings.setActiveProfile(41)
        settings.setPreferredAudioLang("de")
        assertEquals("de", settings.preferredAudioLang.first())
        settings.setActiveProfile(42)
        // The preferred audio language belongs to the active profile. After switching to 42, which
        // has none set, it reads "".
        assertEquals("", settings.preferredAudioLang.first())
    }

    @Test
    fun migrationsRunOnceAndKeepTheUsersLaterChoice() = runBlocking {
        // Building a mutable Preferences lets each migration be called directly on the stored
        // values, without a DataStore.
        val p = mutablePreferencesOf(Keys.AUTO_FRAME_RATE to true, Keys.LIVE_LATENCY_MODE to "LOW", Keys.POPUP_FONT_FAMILY to "SYSTEM_SANS")
        AutoFrameRate416Migration(p)
        LiveLatency416Migration(p)
        SystemSansToJakartaMigration(p)
        assertEquals(false, p[Keys.AUTO_FRAME_RATE])
        assertEquals("BALANCED", p[Keys.LIVE_LATENCY_MODE])
        assertEquals("PLUS_JAKARTA_SANS", p[Keys.POPUP_FONT_FAMILY])
        p[Keys.AUTO_FRAME_RATE] = true
        AutoFrameRate416Migration(p)
        // Running the migration again leaves the user's later true in place instead of resetting
        // it to false.
        assertEquals(true, p[Keys.AUTO_FRAME_RATE])

        val settings = repository()
        settings.runOneTimeMigrations()
        settings.setAutoFrameRate(true)
        settings.runOneTimeMigrations()
        // Through the repository as well, the second runOneTimeMigrations does not undo the later
        // choice.
        assertTrue(settings.autoFrameRate.first())
    }

    @Test
    fun backupImportKeepsKnownProfilesAndMapsPlaylists() = runBlocking {
        val settings = repository()
        val channel = StartupChannelRef(sourceId = 10, remoteId = "ch-7", vodId = 99).toJson()
        val backup = JSONObject()
            .put("settings", JSONObject().put("default_source", 10).put("nav_size", "WIDE").put("bg_dim", "x"))
            .put("startupChannels", JSONObject().put("51", channel).put("52", channel))
            .put("startupModes", JSONObject().put("51", "SPECIFIC_CHANNEL").put("53", "SPECIFIC_CHANNEL"))
            .put("hideNewCategories", JSONObject().put("51", true))
            .put("customizePins", JSONObject().put("51", "1234"))
            .put("homeConfigs", JSONObject().put("51", JSONObject().put("heroIncludeLive", false)).put("52", JSONObject()))
        // Only profiles 51 and 53 exist, so profile 52's entries are dropped. Source 10 is
        // remapped to 20 wherever it appears.
        settings.importBackup(backup, existingProfileIds = setOf(51L, 53L), sourceIdMap = mapOf(10L to 20L))

        assertEquals(20L, settings.defaultSourceId.first())
        assertEquals(SettingsRepository.NavSize.WIDE, settings.navSize.first())
        // The channel ref is remapped to source 20, and its vodId comes back as -1 rather than 99.
        assertEquals(StartupChannelRef(20, "ch-7", vodId = -1), settings.startupChannel(51).first())
        // Profile 52 is not among the existing profiles, so its startup channel is not imported.
        assertNull(settings.startupChannel(52).first())
        assertEquals(StartupMode.SPECIFIC_CHANNEL, settings.startupMode(51).first())
        // A specific-channel mode without a channel falls back to HOME.
        assertEquals(StartupMode.HOME, settings.startupMode(53).first())
        assertTrue(settings.hideNewCategoriesDefault(51).first())
        // The plain PIN in the backup is stored as Pin.hash("1234").
        assertEquals(Pin.hash("1234"), settings.customizePin(51).first())
        assertFalse(settings.homeConfig(51).first().heroIncludeLive)
        // The export carries the same sections back out.
        val exported = settings.exportBackup()
        assertEquals("ch-7", exported.getJSONObject("startupChannels").getJSONObject("51").getString("remoteId"))
        assertEquals(true, exported.getJSONObject("hideNewCategories").get("51"))
        // A re-imported PIN hash stays the same hash.
        settings.importBackup(exported, setOf(51L), emptyMap())
        assertEquals(Pin.hash("1234"), settings.customizePin(51).first())
    }

    @Test
    fun storedSportsSettingsAreSanitised() {
        val config = SportsConfig.fromJson(
            """{"leagues":[" eng.1 ","eng.1",""],"countries":["de","USA","g1"],"reminderLead":7,"liveRefreshSeconds":60}""",
        )
        // League ids are trimmed, and the duplicate and the blank entry are dropped.
        assertEquals(listOf("eng.1"), config.leagues)
        // "de" is upper-cased to "DE", and the other two country values are discarded.
        assertEquals(setOf("DE"), config.countries)
        // A reminder lead of 7 is not accepted and is replaced by the default. A live refresh of
        // 60 seconds is kept.
        assertEquals(SportsConfig.DEFAULT_REMINDER_LEAD_MINUTES, config.reminderLeadMinutes)
        assertEquals(60, config.liveRefreshSeconds)
    }
}
