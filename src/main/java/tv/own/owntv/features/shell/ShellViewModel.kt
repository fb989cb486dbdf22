package tv.own.owntv.features.shell

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import tv.own.owntv.core.database.dao.ChannelDao
import tv.own.owntv.core.database.dao.ProfileDao
import tv.own.owntv.core.database.entity.SourceEntity
import tv.own.owntv.core.launcher.LauncherIntegrationRepository
import tv.own.owntv.core.nav.MainSection
import tv.own.owntv.core.network.ConnectivityObserver
import tv.own.owntv.core.profile.ProfileManager
import tv.own.owntv.core.repository.SourceRepository
import tv.own.owntv.core.theme.FontCustomization
import tv.own.owntv.core.settings.SettingsRepository
import tv.own.owntv.core.settings.StartupMode
import tv.own.owntv.core.sync.work.CatalogSyncScheduler
import tv.own.owntv.core.weather.WeatherInfo
import tv.own.owntv.core.weather.WeatherRepository
import tv.own.owntv.features.panel.PanelBranding

/**
 * The shell's state: the open section, the active profile with its name, avatar and playlists
 * (sources), the weather line, and the start's catalogue refresh and channel.
 */
@OptIn(ExperimentalCoroutinesApi::class)
class ShellViewModel(
    val settings: SettingsRepository,
    sources: SourceRepository,
    profiles: ProfileDao,
    val connectivity: ConnectivityObserver,
    launcherRepo: LauncherIntegrationRepository,
    private val autoRefresh: CatalogSyncScheduler,
    weatherRepo: WeatherRepository,
    private val profileManager: ProfileManager,
    private val channels: ChannelDao,
) : ViewModel() {
    val sourceRepository = sources
    val profileDao = profiles
    val launcherIntegrationRepository = launcherRepo
    val weatherRepository = weatherRepo

    private val _selectedSection = MutableStateFlow(MainSection.HOME)
    val selectedSection: StateFlow<MainSection> = _selectedSection.asStateFlow()

    val activeProfileId: StateFlow<Long> = settings.activeProfileId.stateIn(viewModelScope, SharingStarted.Eagerly, -1L)

    @Suppress("UNCHECKED_CAST")
    private fun <T> byProfile(pieceOf: suspend (kotlinx.coroutines.flow.FlowCollector<Any?>, Any?) -> Unit): Flow<T> =
        activeProfileId.flatMapLatest { id -> flow<Any?> { pieceOf(this, id) } } as Flow<T>

    /** The active profile's playlists. */
    val playlists: StateFlow<List<SourceEntity>> =
        byProfile<List<SourceEntity>>(SourcesFlatMapLatest(this)).stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())
    val profileName: StateFlow<String> =
        byProfile<String>(ProfileNameFlatMapLatest(this)).stateIn(viewModelScope, SharingStarted.Eagerly, "")
    val avatarId: StateFlow<Int> = byProfile<Int>(AvatarIdFlatMapLatest(this)).stateIn(viewModelScope, SharingStarted.Eagerly, 0)
    val avatarPath: StateFlow<String> =
        byProfile<String>(AvatarPathFlatMapLatest(this)).stateIn(viewModelScope, SharingStarted.Eagerly, "")

    /** The weather at the chosen place while online and switched on; null otherwise. */
    @Suppress("UNCHECKED_CAST")
    val weather: StateFlow<WeatherInfo?> =
        combine(connectivity.isOnline, settings.weatherEnabled, settings.weatherLocation, WeatherTripleCombiner())
            .flatMapLatest { flow<Any?> { WeatherFlatMapLatest(this@ShellViewModel)(this, it) } }
            .stateIn(viewModelScope, SharingStarted.Eagerly, null) as StateFlow<WeatherInfo?>

    private var autoRefreshChecked = false

    init {
        viewModelScope.launch { settings.activeProfileId.collect(ActiveProfileCollector(this@ShellViewModel, this)) }
        // As the app starts, profiles still under a generic name ("My TV") take their playlist's.
        viewModelScope.launch { PanelBranding.migrateProfileNames(profiles, sources, settings.defaultSourceId.first()) }
    }

    fun selectSection(section: MainSection) {
        _selectedSection.value = section
    }

    /** The playlist the profile's sections show first. */
    fun setActivePlaylist(sourceId: Long) {
        viewModelScope.launch { settings.setDefaultSource(sourceId) }
    }

    fun setAvatar(avatarId: Int) {
        viewModelScope.launch {
            val profile = profileDao.getById(activeProfileId.value) ?: return@launch
            profileDao.update(profile.copy(avatarId = avatarId))
        }
    }

    fun clearCustomAvatar() {
        viewModelScope.launch { profileDao.getById(activeProfileId.value)?.let { profileManager.clearCustomAvatar(it) } }
    }

    fun setUiZoom(percent: Int) {
        viewModelScope.launch { settings.setUiZoomPercent(percent) }
    }

    fun setFontCustomization(value: FontCustomization) {
        viewModelScope.launch { settings.setFontCustomization(value) }
    }

    /**
     * The channel the active profile opens on: the last one watched, or its chosen one (found again
     * by its provider id when its row changed); null opens Home.
     */
    suspend fun startupChannelId(): Long? {
        val profileId = settings.activeProfileIdNow()
        return when (settings.startupMode(profileId).first()) {
            StartupMode.HOME -> null
            StartupMode.LAST_CHANNEL -> settings.lastLiveChannelId.first().takeIf { it >= 0 }
            StartupMode.SPECIFIC_CHANNEL -> settings.startupChannel(profileId).first()?.let { ref ->
                channels.getById(ref.vodId)?.takeIf { it.sourceId == ref.sourceId && it.remoteId == ref.remoteId }?.id
                    ?: channels.byRemoteIdsOrNames(listOf(ref.sourceId), listOf(ref.remoteId)).firstOrNull { it.remoteId == ref.remoteId }?.id
            }
        }
    }

    /**
     * Queues a sync of the active profile's playlists that are due as the app starts (never synced,
     * refreshed at each start, or older than their cadence), once a session; [force] checks again.
     */
    fun checkAutoRefresh(force: Boolean) {
        if (autoRefreshChecked && !force) return
        autoRefreshChecked = true
        viewModelScope.launch {
            sourceRepository.observeSources(settings.activeProfileIdNow()).first()
                .filter { autoRefresh.dueAtStart(it) }
                .forEach { autoRefresh.syncNow(it.id) }
        }
    }
}
