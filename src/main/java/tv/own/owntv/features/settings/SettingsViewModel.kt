package tv.own.owntv.features.settings

import android.app.Application
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.io.File
import java.net.ConnectException
import java.net.NoRouteToHostException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.time.Instant
import java.time.ZoneId
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import tv.own.owntv.core.brand.AppIcon
import tv.own.owntv.core.brand.AppIconSwitcher
import tv.own.owntv.core.backup.UserDataWriter
import tv.own.owntv.core.companion.CompanionController
import tv.own.owntv.core.companion.CompanionServerState
import tv.own.owntv.core.database.OwnTVDatabase
import tv.own.owntv.core.database.dao.ChannelDao
import tv.own.owntv.core.database.dao.ProfileDao
import tv.own.owntv.core.database.entity.ChannelEntity
import tv.own.owntv.core.database.entity.SourceEntity
import tv.own.owntv.core.epg.EpgSourceStore
import tv.own.owntv.core.launcher.LauncherIntegrationRepository
import tv.own.owntv.core.metadata.MetadataConfig
import tv.own.owntv.core.metadata.MetadataMode
import tv.own.owntv.core.metadata.MetadataRepository
import tv.own.owntv.core.model.MediaType
import tv.own.owntv.core.model.ContentMenu
import tv.own.owntv.core.model.SourceType
import tv.own.owntv.core.network.DnsConfig
import tv.own.owntv.core.parser.XtreamClient
import tv.own.owntv.core.player.AudioOutputWatch
import tv.own.owntv.core.player.MiniPlayerPosition
import tv.own.owntv.core.repository.EpgRepository
import tv.own.owntv.core.repository.SourceRepository
import tv.own.owntv.core.settings.ChNavLimits
import tv.own.owntv.core.settings.ClockColors
import tv.own.owntv.core.settings.ClockPart
import tv.own.owntv.core.settings.GuideWidthShares
import tv.own.owntv.core.settings.SettingsRepository
import tv.own.owntv.core.settings.StartupChannelRef
import tv.own.owntv.core.settings.StartupMode
import tv.own.owntv.core.setup.SourceImporter
import tv.own.owntv.core.setup.displayText
import tv.own.owntv.core.stalker.StalkerAuth
import tv.own.owntv.core.stalker.StalkerClient
import tv.own.owntv.core.stalker.StalkerCredentials
import tv.own.owntv.core.sync.ImportFinalizer
import tv.own.owntv.core.sync.SyncCounts
import tv.own.owntv.core.sync.work.CatalogSyncScheduler
import tv.own.owntv.features.settings.setAndroidTvHomeEnabled as applyAndroidTvHomeEnabled
import tv.own.owntv.features.shell.components.HistoryScope
import tv.own.owntv.player.PlaybackSettings
import tv.own.owntv.player.outputAudioDelayMs

/**
 * The settings screens' view model: each setting as a StateFlow read from [settings], and the
 * setters, tests and playlist actions the screens call. Its extension pieces live beside it.
 */
class SettingsViewModel(
    val settings: SettingsRepository,
    private val app: Application,
    internal val profileDao: ProfileDao,
    internal val channelDao: ChannelDao,
    internal val db: OwnTVDatabase,
    internal val epgRepository: EpgRepository,
    internal val epgSourceStore: EpgSourceStore,
    internal val okHttpClient: OkHttpClient,
    internal val sourceRepository: SourceRepository,
    internal val importFinalizer: ImportFinalizer,
    private val xtreamClient: XtreamClient,
    private val stalkerClient: StalkerClient,
    internal val launcherIntegrationRepository: LauncherIntegrationRepository,
    private val companion: CompanionController,
    internal val catalogSyncScheduler: CatalogSyncScheduler,
    internal val stalkerAuth: StalkerAuth,
    internal val metadataRepository: MetadataRepository,
) : ViewModel() {
    private fun <T> Flow<T>.state(initial: T): StateFlow<T> =
        stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), initial)

    private fun launch(block: suspend () -> Unit) {
        viewModelScope.launch { block() }
    }

    /** The sound delay set for the audio output in use; its edit leaves the other outputs' delays as they are. */
    val outputAudioDelayMs: Flow<Int> by lazy {
        PlaybackSettings.of(settings).stateIn(viewModelScope, SharingStarted.Eagerly, null).outputAudioDelayMs(app)
    }
    suspend fun setOutputAudioDelay(ms: Int) = settings.setOutputAudioDelay(AudioOutputWatch.current(app).first(), ms)

    // --- pictures sent from a phone --------------------------------------------------------------

    val remoteState: StateFlow<CompanionServerState> = companion.state
    val remoteImages: Flow<File> = companion.images
    fun startRemoteImageListener(port: Int) = companion.start(port)
    fun stopRemoteListener() = companion.stop()

    // --- DNS and proxy --------------------------------------------------------------------------

    /** Why a DNS test failed, as the DNS page words it. */
    sealed interface DnsTestFailure {
        data object ServerRequired : DnsTestFailure
        data object ServerNotReachable : DnsTestFailure
        data object TimedOut : DnsTestFailure
        data object NetworkUnreachable : DnsTestFailure
        data object ConnectionRefused : DnsTestFailure
        data class NoAddresses(val host: String) : DnsTestFailure
        data class Unknown(val rawMessage: String) : DnsTestFailure
        data object Generic : DnsTestFailure
    }

    sealed interface DnsTestState {
        data object Idle : DnsTestState
        data object Testing : DnsTestState
        data class Ok(val millis: Long) : DnsTestState
        data class Fail(val failure: DnsTestFailure) : DnsTestState
    }

    /** A lookup through the tested server answered with no address for [host]. */
    class DnsNoAddressesException(val host: String) : Exception("No addresses for $host")

    /** The proxy answered the probe with HTTP [code]. */
    class ProxyHttpException(val code: Int) : Exception("HTTP $code")

    val dnsConfig: StateFlow<DnsConfig> = settings.dnsConfig.state(DnsConfig())

    private val _dnsTest = MutableStateFlow<DnsTestState>(DnsTestState.Idle)
    val dnsTest: StateFlow<DnsTestState> = _dnsTest.asStateFlow()

    fun saveDns(enabled: Boolean, host: String, port: Int, dohUrl: String) =
        launch { settings.saveDns(enabled, host, port, dohUrl) }

    fun resetDnsTest() {
        _dnsTest.value = DnsTestState.Idle
    }

    /** Times one lookup of [DNS_TEST_HOST] through the given server, without saving it. */
    fun testDns(enabled: Boolean, host: String, port: Int, dohUrl: String) {
        if (host.isBlank() && dohUrl.isBlank()) {
            _dnsTest.value = DnsTestState.Fail(DnsTestFailure.ServerRequired)
            return
        }
        _dnsTest.value = DnsTestState.Testing
        launch {
            val result = withContext(Dispatchers.IO) { testDnsLookup(enabled, host, port, dohUrl, DNS_TEST_HOST) }
            _dnsTest.value = result.fold({ DnsTestState.Ok(it) }, { DnsTestState.Fail(dnsFailureOf(it)) })
        }
    }

    /** Round-trip of one request through the given HTTP proxy, in ms. */
    suspend fun testProxy(host: String, port: Int, username: String, password: String): Result<Long> =
        withContext(Dispatchers.IO) { measureProxyLatency(this@SettingsViewModel, host, port, username, password) }

    fun saveProxy(enabled: Boolean, host: String, port: Int, username: String, password: String) =
        launch { settings.saveProxy(enabled, host, port, username, password) }

    // --- browsing lists, channel navigation, menus ----------------------------------------------

    val rememberCategoryLive: StateFlow<Boolean> = settings.rememberCategoryLive.state(true)
    val rememberCategoryMovies: StateFlow<Boolean> = settings.rememberCategoryMovies.state(true)
    val rememberCategorySeries: StateFlow<Boolean> = settings.rememberCategorySeries.state(true)
    val rememberLastLive: StateFlow<Boolean> = settings.rememberLastLive.state(true)
    val rememberLastMovies: StateFlow<Boolean> = settings.rememberLastMovies.state(true)
    val rememberLastSeries: StateFlow<Boolean> = settings.rememberLastSeries.state(true)
    fun setRememberCategoryLive(enabled: Boolean) = launch { settings.setRememberCategoryLive(enabled) }
    fun setRememberCategoryMovies(enabled: Boolean) = launch { settings.setRememberCategoryMovies(enabled) }
    fun setRememberCategorySeries(enabled: Boolean) = launch { settings.setRememberCategorySeries(enabled) }
    fun setRememberLastLive(enabled: Boolean) = launch { settings.setRememberLastLive(enabled) }
    fun setRememberLastMovies(enabled: Boolean) = launch { settings.setRememberLastMovies(enabled) }
    fun setRememberLastSeries(enabled: Boolean) = launch { settings.setRememberLastSeries(enabled) }

    val chNavEnabled: StateFlow<Boolean> = settings.chNavEnabled.state(false)
    val chNavUpSkip: StateFlow<Int> = settings.chNavUpSkip.state(ChNavLimits.DEFAULT_SKIP)
    val chNavDownSkip: StateFlow<Int> = settings.chNavDownSkip.state(ChNavLimits.DEFAULT_SKIP)

    val quickPinnedKeys: StateFlow<List<String>> = settings.quickPinnedKeys.state(emptyList())

    fun menuOrder(menu: ContentMenu): Flow<List<String>> = settings.menuOrder(menu)
    fun setMenuOrder(menu: ContentMenu, keys: List<String>) = launch { settings.setMenuOrder(menu, keys) }

    // --- guide, clock and weather ---------------------------------------------------------------

    val guideWidthEnabled: StateFlow<Boolean> = settings.guideWidthEnabled.state(false)
    val guideWidthShares: StateFlow<GuideWidthShares?> = settings.guideWidths.state(null)
    fun setGuideWidths(enabled: Boolean, shares: GuideWidthShares) = launch { settings.setGuideWidths(enabled, shares) }

    val weatherEnabled: StateFlow<Boolean> = settings.weatherEnabled.state(false)
    val weatherLocation: StateFlow<String> = settings.weatherLocation.state("")
    val weatherFahrenheit: StateFlow<Boolean> = settings.weatherFahrenheit.state(false)
    val clockColors: StateFlow<ClockColors> = settings.clockColors.state(ClockColors())
    fun setWeatherEnabled(enabled: Boolean) = launch { settings.setWeatherEnabled(enabled) }
    fun setWeatherLocation(location: String) = launch { settings.setWeatherLocation(location) }
    fun setWeatherFahrenheit(on: Boolean) = launch { settings.setWeatherFahrenheit(on) }
    fun setClockColor(part: ClockPart, value: String) = launch { settings.setClockColor(part, value) }

    // --- mini player ----------------------------------------------------------------------------

    val miniPlayerSizePct: StateFlow<Int> = settings.miniPlayerSizePct.state(25)
    val miniPlayerPosition: StateFlow<MiniPlayerPosition> =
        settings.miniPlayerPosition.map { MiniPlayerPosition.fromName(it) }.state(MiniPlayerPosition.DEFAULT)
    fun setMiniPlayerSize(percent: Int) = launch { settings.setMiniPlayerSizePct(percent) }
    fun setMiniPlayerPosition(position: MiniPlayerPosition) = launch { settings.setMiniPlayerPosition(position.name) }

    /**
     * Clears the watch history of [profileId] in [scope] (ALL: every type) with the profile's progress of each type
     * cleared, each history row with its removal record so a restore or a local sync does not bring it back.
     */
    internal fun clearWatchHistory(profileId: Long, scope: HistoryScope) = launch {
        val writer = UserDataWriter(db.historyDao(), db.progressDao(), db.tombstoneDao())
        (scope.type?.let(::listOf) ?: MediaType.entries).forEach { type ->
            db.historyDao().getForProfileType(profileId, type).forEach { writer.removeHistory(profileId, type, it.contentId) }
            db.progressDao().clearProfileType(profileId, type)
        }
    }

    // --- metadata -------------------------------------------------------------------------------

    /** Saves the metadata language; the cached details in the old language are dropped. */
    fun setMetadataLanguage(code: String) = launch { setMetadataLanguageCache(code) }
    val metadataMode: StateFlow<MetadataMode> = settings.metadataMode.state(MetadataMode.PROVIDER_FIRST)
    val metadataLanguage: StateFlow<String> = settings.metadataLanguage.state("")
    val metadataServerUrl: StateFlow<String> = settings.metadataServerUrl.state("")
    val tmdbApiKey: StateFlow<String> = settings.tmdbApiKey.state("")
    /** Who pays for the service: the shared worker, or the user's own key once one is saved. */
    val metadataTier: StateFlow<MetadataConfig.Tier> =
        TierFlow(settings.tmdbApiKey.map { settings.metadataConfig() }).state(MetadataConfig.Tier.SHARED)
    fun setMetadataMode(mode: MetadataMode) = launch { settings.setMetadataMode(mode) }
    // A new server or key builds the trending lists again, with no sync to wait for.
    fun setMetadataServerUrl(url: String) = launch {
        settings.setMetadataServerUrl(url.trim())
        catalogSyncScheduler.refreshTrending()
    }
    fun setTmdbApiKey(key: String) = launch {
        settings.setTmdbApiKey(key.trim())
        catalogSyncScheduler.refreshTrending()
    }

    // --- appearance -----------------------------------------------------------------------------

    fun setNewBackgroundPicture(path: String) = launch { settings.setNewBackgroundPicture(path) }

    /** Saves [icon], switches the launcher entry to it and restarts into it. */
    fun setAppIcon(icon: AppIcon) = launch {
        settings.setAppIcon(icon)
        AppIconSwitcher.apply(app, icon)
        AppIconSwitcher.restart(app)
    }

    // --- Android TV home screen -----------------------------------------------------------------

    enum class TvHomeRefresh { IDLE, REFRESHING, DONE }

    val androidTvHomeEnabled: StateFlow<Boolean> = settings.androidTvHomeEnabled.state(true)

    private val _tvHomeRefresh = MutableStateFlow(TvHomeRefresh.IDLE)
    val tvHomeRefresh: StateFlow<TvHomeRefresh> = _tvHomeRefresh.asStateFlow()

    fun setAndroidTvHomeEnabled(enabled: Boolean) = launch { applyAndroidTvHomeEnabled(enabled) }

    /** Rebuilds the active profile's home-screen rows now; DONE shows for a moment. */
    fun refreshAndroidTvHome() = launch {
        _tvHomeRefresh.value = TvHomeRefresh.REFRESHING
        try {
            refreshActiveTvHome(force = true)
        } finally {
            _tvHomeRefresh.value = TvHomeRefresh.DONE
        }
        delay(2_000)
        _tvHomeRefresh.value = TvHomeRefresh.IDLE
    }

    /** The active profile's home-screen rows, while the home-screen channel is on. */
    internal suspend fun refreshActiveTvHome(force: Boolean) {
        if (settings.androidTvHomeEnabled.first()) {
            launcherIntegrationRepository.refreshProfile(settings.activeProfileIdNow(), force)
        }
    }

    // --- playlists ------------------------------------------------------------------------------

    /** A playlist import as the playlists page reports it; a failure carries its text. */
    sealed interface ImportState {
        data object Idle : ImportState
        data object Running : ImportState
        data class Done(val sourceId: Long) : ImportState
        data class Failed(val message: String) : ImportState
    }

    internal fun toUi(state: SourceImporter.ImportState): ImportState = when (state) {
        SourceImporter.ImportState.Idle -> ImportState.Idle
        SourceImporter.ImportState.Running -> ImportState.Running
        is SourceImporter.ImportState.Success -> ImportState.Done(state.sourceId)
        is SourceImporter.ImportState.Failed -> ImportState.Failed(state.failure.displayText(app.resources))
    }


    val defaultSourceId: StateFlow<Long> = settings.defaultSourceId.state(-1L)
    fun setDefaultSource(id: Long) = launch { settings.setDefaultSource(id) }

    /** The active profile's playlists. */
    val sources: StateFlow<List<SourceEntity>> =
        settings.activeProfileId.flatMapLatest { transformSources(it) }.state(emptyList())

    /** Account expiry text per Xtream/Stalker playlist id, fetched once per playlist. */
    internal val expiryCache = ConcurrentHashMap<Long, String>()
    val expiries: StateFlow<Map<Long, String>> = SettingsHashMapFlow(sources, this).state(emptyMap())

    /** The account's end date as the provider gives it; null when it gives none or can't be reached. */
    internal suspend fun fetchExpiry(source: SourceEntity): String? = withContext(Dispatchers.IO) {
        runCatching {
            when (source.type) {
                SourceType.XTREAM -> xtreamClient.accountInfo(source).expiryMs?.let { formatExpiry(it) }
                SourceType.STALKER -> {
                    val creds = StalkerCredentials.of(source)
                    stalkerClient.getAccountExpiry(stalkerClient.handshake(creds), creds)
                }
                else -> null
            }
        }.getOrNull()
    }

    /** How many of the active profile's channels offer catch-up. */
    val catchupChannelCount: StateFlow<Int> = sources.flatMapLatest { transformCatchupChannelCount(it) }.state(0)

    /** The playlist's channel, movie and series counts, counted again each time a sync of it ends. */
    fun contentCounts(sourceId: Long): Flow<SyncCounts> =
        ContentCountsMapFlow(ContentCountsFilterFlow(catalogSyncScheduler.observe(sourceId)), this, sourceId)

    val startupChannel: StateFlow<StartupChannelRef?> =
        settings.activeProfileId.flatMapLatest { transformStartupChannel(it) }.state(null)
    val startupMode: StateFlow<StartupMode> =
        settings.activeProfileId.flatMapLatest { transformStartupMode(it) }.state(StartupMode.HOME)
    fun setStartupChannel(ref: StartupChannelRef?) = launch { settings.setStartupChannel(settings.activeProfileIdNow(), ref) }
    fun setStartupMode(mode: StartupMode) = launch { settings.setStartupMode(settings.activeProfileIdNow(), mode) }
    /** Opens the app on [channel], kept by its provider id so that it survives a new sync. */
    fun setSpecificStartupChannel(channel: ChannelEntity) = launch {
        val ref = StartupChannelRef(channel.sourceId, channel.remoteId ?: return@launch, channel.name, channel.id)
        settings.setSpecificStartupChannel(settings.activeProfileIdNow(), ref)
    }

    /** Syncs a playlist again in the background, in the shell's sync stack while it runs; the list and its counts follow the database. */
    fun refresh(source: SourceEntity) = catalogSyncScheduler.syncNow(source.id)

    /** Deletes a playlist with its content; it shows as deleting until that is done. */
    fun delete(source: SourceEntity) = launch { deleteSource(source) }

    internal val _deletingSourceIds = MutableStateFlow<Set<Long>>(emptySet())
    val deletingSourceIds: StateFlow<Set<Long>> = _deletingSourceIds.asStateFlow()

    internal val _epgSync = MutableStateFlow<EpgSyncUi>(EpgSyncUi.Hidden)
    val epgSync: StateFlow<EpgSyncUi> = _epgSync.asStateFlow()

    private fun dnsFailureOf(error: Throwable): DnsTestFailure = when (error) {
        is DnsNoAddressesException -> DnsTestFailure.NoAddresses(error.host)
        is SocketTimeoutException -> DnsTestFailure.TimedOut
        is NoRouteToHostException -> DnsTestFailure.NetworkUnreachable
        is ConnectException -> DnsTestFailure.ConnectionRefused
        is UnknownHostException -> DnsTestFailure.ServerNotReachable
        else -> error.message?.let { DnsTestFailure.Unknown(it) } ?: DnsTestFailure.Generic
    }

    companion object {
        /** The name every DNS test looks up. */
        const val DNS_TEST_HOST = "www.google.com"

        /** An expiry instant as the playlist list shows it: the local date, e.g. 2026-12-31. */
        fun formatExpiry(ms: Long): String =
            Instant.ofEpochMilli(ms).atZone(ZoneId.systemDefault()).toLocalDate().toString()
    }
}
