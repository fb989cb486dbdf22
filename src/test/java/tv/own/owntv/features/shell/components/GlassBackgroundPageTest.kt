package tv.own.owntv.features.shell.components

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.room.Room
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.android.ext.koin.androidContext
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.koin.dsl.module
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import tv.own.owntv.click
import tv.own.owntv.core.database.OwnTVDatabase
import tv.own.owntv.core.settings.SettingsRepository
import tv.own.owntv.core.theme.AppFontFamily
import tv.own.owntv.core.theme.BackgroundStyle
import tv.own.owntv.core.theme.FontCustomization
import tv.own.owntv.di.allModules
import tv.own.owntv.drainStores
import tv.own.owntv.features.settings.SettingsScreen
import tv.own.owntv.texts
import tv.own.owntv.until
import tv.own.owntv.clickInWindows
import tv.own.owntv.windowNodes

/** From the settings hub, the appearance pages: background and glass, fonts, and the navigation layout. */
@RunWith(RobolectricTestRunner::class)
class GlassBackgroundPageTest {
    private val app = RuntimeEnvironment.getApplication()
    private val db = Room.inMemoryDatabaseBuilder(app, OwnTVDatabase::class.java).allowMainThreadQueries().build()
    private val koin = startKoin {
        androidContext(app)
        modules(allModules + module { single { db } })
    }.koin
    private val controller = Robolectric.buildActivity(ComponentActivity::class.java).setup()

    @After
    fun close() {
        controller.destroy()
        drainStores()
        stopKoin()
        db.close()
    }

    private fun popupTexts() = windowNodes().flatMap { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } }

    @Test
    fun glassAndDarkeningAreChangedFromTheHub() {
        val settings = koin.get<SettingsRepository>()
        runBlocking {
            settings.resetGlassAndBackground(50)
            settings.setNewBackgroundPicture("/pictures/beach.png")
            settings.setBackgroundDim(20)
        }
        val activity = controller.get()
        activity.setContent { SettingsScreen(onBack = {}) }
        until { "Background" in texts(activity) }
        click(activity, "Background")
        until { "Glass" in texts(activity) && "beach.png" in texts(activity) }

        click(activity, "Glass")
        click(activity, "Darken")
        until { runBlocking { !settings.glass.first().enabled && settings.background.first().dimPct == 25 } }
        assertEquals(BackgroundStyle.PICTURE, runBlocking { settings.background.first().style })
    }

    @Test
    fun interfaceFontIsChosenFromTheHub() {
        val settings = koin.get<SettingsRepository>()
        runBlocking { settings.setFontCustomization(FontCustomization()) }
        val activity = controller.get()
        activity.setContent { SettingsScreen(onBack = {}) }
        until { "Fonts" in texts(activity) }
        click(activity, "Fonts")
        until { "Interface font" in texts(activity) }
        click(activity, "Interface font")
        until { "Lora" in popupTexts() }
        clickInWindows("Lora")
        until { runBlocking { settings.fontCustomization.first() }.mainFamily == AppFontFamily.LORA }
        assertEquals(AppFontFamily.LORA, runBlocking { settings.fontCustomization.first() }.popupFamily)
    }

    @Test
    fun navigationStyleIsChosenInItsPopupOverTheHub() {
        val settings = koin.get<SettingsRepository>()
        runBlocking { settings.setNavStyle(SettingsRepository.NavStyle.FLOATING) }
        val activity = controller.get()
        activity.setContent { SettingsScreen(onBack = {}) }
        until { "Navigation" in texts(activity) }
        click(activity, "Navigation")
        until { "Docked" in popupTexts() }
        clickInWindows("Docked")
        until { runBlocking { settings.navStyle.first() } == SettingsRepository.NavStyle.DOCKED }
    }
}
