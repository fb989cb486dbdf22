/*
 * Starts its own Koin with all the app modules and checks that SettingsViewModel's metadata
 * setters reach SettingsRepository.metadataConfig(). Mode, API key, server URL and language are
 * set, the config is polled until it shows them, and a trending-refresh unique work is then
 * expected in WorkManager. The settings store outlives one test, so close() resets all four values
 * before cancelling the view model, draining the stores and stopping Koin.
 */
package tv.own.owntv.features.settings

import androidx.lifecycle.viewModelScope
import androidx.work.Configuration
import androidx.work.WorkManager
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.android.ext.koin.androidContext
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import tv.own.owntv.core.metadata.MetadataConfig
import tv.own.owntv.core.metadata.MetadataMode
import tv.own.owntv.core.settings.SettingsRepository
import tv.own.owntv.di.allModules
import tv.own.owntv.drainStores
import tv.own.owntv.until

/** The metadata settings page's choices through SettingsViewModel as Koin builds it, read back as the metadata requests read them. */
@RunWith(RobolectricTestRunner::class)
class MetadataSettingsTest {
    /**
     * Koin is started per test instance; stopKoin() in close() lets the next test start it again.
     */
    private val koin = startKoin { androidContext(RuntimeEnvironment.getApplication()); modules(allModules) }.koin
    private val settings = koin.get<SettingsRepository>()
    private val vm = koin.get<SettingsViewModel>()

    init {
        val app = RuntimeEnvironment.getApplication()
        if (!WorkManager.isInitialized()) WorkManager.initialize(app, Configuration.Builder().build())
    }

    @After
    fun close() {
        runBlocking { settings.setTmdbApiKey(""); settings.setMetadataLanguage(""); settings.setMetadataServerUrl(""); settings.setMetadataMode(MetadataMode.PROVIDER_FIRST) }
        vm.viewModelScope.cancel()
        drainStores()
        stopKoin()
    }

    private fun config() = runBlocking { settings.metadataConfig() }

    @Test
    fun modeOwnKeyServerAndLanguageReachTheMetadataConfig() {
        vm.setMetadataMode(MetadataMode.METADATA_FIRST)
        // The key is trimmed on save: "  own-key " reads back as "own-key".
        vm.setTmdbApiKey("  own-key ")
        vm.setMetadataServerUrl("http://127.0.0.1:8099")
        vm.setMetadataLanguage("de")
        // The setters save asynchronously, so the config is polled until the key, language and
        // server have all landed.
        until { config().apiKey == "own-key" && config().language == "de" && config().serverUrl.isNotEmpty() }
        val c = config()
        assertEquals(MetadataMode.METADATA_FIRST, c.mode)
        // With a key of its own set, the config reports the OWN_KEY tier.
        assertEquals(MetadataConfig.Tier.OWN_KEY, c.tier)
        assertEquals("http://127.0.0.1:8099/", c.baseUrl)
        // The trending lists are built again for the new server and key, with no sync to wait for.
        until { WorkManager.getInstance(RuntimeEnvironment.getApplication()).getWorkInfosForUniqueWork("trending-refresh").get().isNotEmpty() }
    }
}
