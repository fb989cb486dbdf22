/*
 * Checks that hiding a Home row through HomeSettingsViewModel reaches HomeViewModel. A new profile
 * is made active with the default HomeConfig, and the settings view model is awaited until it
 * shows that config. The first visible row is then hidden, and only after that is Home built and
 * awaited until it stops loading.
 */
package tv.own.owntv.features.settings

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tv.own.owntv.AppFixture
import tv.own.owntv.core.database.entity.ProfileEntity
import tv.own.owntv.core.model.HomeConfig
import tv.own.owntv.core.model.HomeRow
import tv.own.owntv.core.settings.SettingsRepository
import tv.own.owntv.features.home.HomeViewModel
import tv.own.owntv.until

/** The Home settings page's row choice through HomeSettingsViewModel as Koin builds it, read back by Home as it opens. */
@RunWith(RobolectricTestRunner::class)
class HomeSettingsTest : AppFixture() {
    private val settings = koin.get<SettingsRepository>()
    private val vm = koin.get<HomeSettingsViewModel>()
    private var home: HomeViewModel? = null

    @After
    fun close() {
        vm.viewModelScope.cancel()
        home?.viewModelScope?.cancel()
    }

    @Test
    fun aRowHiddenInTheSettingsIsLeftOutWhenHomeOpens() {
        runBlocking {
            val profile = db.profileDao().insert(ProfileEntity(name = "P"))
            settings.setActiveProfile(profile)
            settings.updateHomeConfig(profile) { HomeConfig() }
        }
        until { vm.config.value == HomeConfig() }
        val shown = HomeConfig().visibleOrder
        vm.setRowHidden(shown.first(), true)
        until { shown.first() in vm.config.value.hidden }

        // Home is taken from Koin only after the hide is saved, so its first load reads the
        // changed config; `home` keeps it so close() can cancel its scope.
        val opened = koin.get<HomeViewModel>().also { home = it }
        until { !opened.uiState.value.loading }
        // With a default order [a, b, c, …] and a hidden, Home must list [b, c, …].
        assertEquals(shown.drop(1), opened.uiState.value.config.visibleOrder)
    }
}
