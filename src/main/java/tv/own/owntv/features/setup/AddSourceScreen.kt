package tv.own.owntv.features.setup

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import org.koin.compose.koinInject
import tv.own.owntv.R
import tv.own.owntv.core.companion.CompanionPayload
import tv.own.owntv.core.database.dao.ChannelDao
import tv.own.owntv.core.database.dao.ProfileDao
import tv.own.owntv.core.database.dao.SourceDao
import tv.own.owntv.core.database.dao.resolveExistingProfileId
import tv.own.owntv.core.database.entity.SourceEntity
import tv.own.owntv.core.live.ConnectionLimits
import tv.own.owntv.core.model.HlsSupport
import tv.own.owntv.core.model.SourceType
import tv.own.owntv.core.parser.XtreamClient
import tv.own.owntv.core.repository.SourceTester
import tv.own.owntv.core.settings.PlaylistAutoRefresh
import tv.own.owntv.core.settings.PlaylistRefresh
import tv.own.owntv.core.settings.SettingsRepository
import tv.own.owntv.core.setup.MAG_USER_AGENTS
import tv.own.owntv.core.stalker.StalkerClient
import tv.own.owntv.core.sync.SyncScopeChoice
import tv.own.owntv.features.settings.ConfirmDialog
import tv.own.owntv.features.settings.PickerDialog
import tv.own.owntv.features.settings.SourceTestDialog
import tv.own.owntv.features.settings.SourceTestUi
import tv.own.owntv.features.settings.StageFullPage
import tv.own.owntv.player.LiveEnginePool
import tv.own.owntv.player.LivePreviewEngine
import tv.own.owntv.player.OwnTVPlayer
import tv.own.owntv.ui.components.BrowseMode
import tv.own.owntv.ui.components.StorageBrowser

@Composable
fun AddSourceScreen(
    onStartXtream: (name: String, server: String, username: String, password: String, epgUrl: String, userAgent: String, referer: String, autoRefresh: PlaylistRefresh, syncLive: SyncScopeChoice, syncMovies: SyncScopeChoice, syncSeries: SyncScopeChoice, isDefault: Boolean, preferHls: Boolean) -> Unit,
    onStartM3u: (name: String, m3uUrl: String, epgUrl: String, userAgent: String, referer: String, autoRefresh: PlaylistRefresh, isDefault: Boolean) -> Unit,
    /**
     * Payloads pushed from the companion app; each one is applied to the form
     * and then [onRemotePayloadConsumed] is called.
     */
    remotePayload: StateFlow<CompanionPayload?>? = null,
    onRemotePayloadConsumed: () -> Unit = {},
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
    /** When non-null, the screen edits this source instead of adding a new one. */
    initial: SourceEntity? = null,
    /** Auto-refresh frequency the form starts with. */
    initialAutoRefresh: PlaylistRefresh = PlaylistRefresh.OFF,
    initialIsDefault: Boolean = false,
    /** Shows the "Default playlist" toggle. */
    showDefaultToggle: Boolean = true,
    /** Stalker Portal add/edit. */
    onStartStalker: ((
        name: String, portalUrl: String,
        mac: String, deviceId: String, deviceId2: String, deviceSignature: String,
        userAgent: String, epgUrl: String, referer: String,
        autoRefresh: PlaylistRefresh, isDefault: Boolean,
        syncLive: SyncScopeChoice, syncVod: SyncScopeChoice, syncSeries: SyncScopeChoice,
    ) -> Unit)? = null,
) {
    // Editing pre-fills the form from [initial].
    val editing = initial != null
    // Kept without a key on initial, so the chosen kind survives recomposition even when initial
    // changes. A null or unlisted source type, including adding a new source, starts as Xtream.
    val kind = remember {
        mutableStateOf(
            when (initial?.type) {
                SourceType.M3U -> SourceKind.M3U
                SourceType.STALKER -> SourceKind.STALKER
                else -> SourceKind.XTREAM
            }
        )
    }
    val name = remember(initial) { mutableStateOf(initial?.name.orEmpty()) }
    val server = remember(initial) {
        // All three kinds store their address in the same url field, so only the field matching
        // the stored type is pre-filled. The others start empty when the kind is switched while
        // editing.
        mutableStateOf(if (initial?.type == SourceType.XTREAM) initial.url else "")
    }
    val username = remember(initial) { mutableStateOf(initial?.username.orEmpty()) }
    val password = remember(initial) { mutableStateOf(initial?.password.orEmpty()) }
    val m3uUrl = remember(initial) {
        mutableStateOf(if (initial?.type == SourceType.M3U) initial.url else "")
    }
    // Stalker portal fields.
    val portalUrl = remember(initial) {
        mutableStateOf(if (initial?.type == SourceType.STALKER) initial.url else "")
    }
    val mac = remember(initial) { mutableStateOf(initial?.mac.orEmpty()) }
    val stalkerSerialNumber = remember(initial) { mutableStateOf(initial?.stalkerSerialNumber.orEmpty()) }
    val stalkerDeviceId = remember(initial) { mutableStateOf(initial?.stalkerDeviceId.orEmpty()) }
    val stalkerDeviceId2 = remember(initial) { mutableStateOf(initial?.stalkerDeviceId2.orEmpty()) }
    val stalkerSignature = remember(initial) { mutableStateOf(initial?.stalkerSignature.orEmpty()) }
    val showUaPresetPicker = remember { mutableStateOf(false) }
    val epgUrl = remember(initial) { mutableStateOf(initial?.epgUrl.orEmpty()) }
    val userAgent = remember(initial) { mutableStateOf(initial?.userAgent.orEmpty()) }
    val referer = remember(initial) { mutableStateOf(initial?.httpReferer.orEmpty()) }
    // Keyed on the starting value, so a new initialAutoRefresh from the caller replaces the user's
    // pick.
    val autoRefresh = remember(initialAutoRefresh) { mutableStateOf(initialAutoRefresh) }
    val isDefault = remember(initialIsDefault) { mutableStateOf(initialIsDefault) }
    val preferHls = remember(initial) { mutableStateOf(initial?.preferHls == true) }
    // A new source syncs every section now. An edited source maps each stored flag to Now or Off,
    // never Later.
    val syncLive = remember(initial) {
        mutableStateOf(if (initial == null || initial.syncLive) SyncScopeChoice.Now else SyncScopeChoice.Off)
    }
    val syncMovies = remember(initial) {
        mutableStateOf(if (initial == null || initial.syncMovies) SyncScopeChoice.Now else SyncScopeChoice.Off)
    }
    val syncSeries = remember(initial) {
        mutableStateOf(if (initial == null || initial.syncSeries) SyncScopeChoice.Now else SyncScopeChoice.Off)
    }
    // Set when a remote payload supplied the Stalker section scopes.
    val hasRemoteStalkerScopes = remember { mutableStateOf(false) }
    val showFileBrowser = remember { mutableStateOf(false) }
    val showAutoRefreshPicker = remember { mutableStateOf(false) }
    // Custom-days dialog for the manual refresh mode.
    val showManualDaysPicker = remember { mutableStateOf(false) }
    val firstFocus = remember { FocusRequester() }
    val startImportFocus = remember { FocusRequester() }
    LaunchedEffect(Unit) {
        // requestFocus throws if the requester is not yet attached to a composed node, so a
        // failure is ignored rather than crashing the screen.
        runCatching { firstFocus.requestFocus() }
    }
    val settings: SettingsRepository = koinInject()
    val profileDao: ProfileDao = koinInject()
    val scope = rememberCoroutineScope()
    // Profile whose hide-new-categories default is shown; -1 until resolved.
    val hideNewCatsProfile = remember { mutableStateOf(-1L) }
    // Until the active profile resolves, the hide-new-categories default is read for profile -1.
    // If no profile exists it stays -1.
    LaunchedEffect(Unit) {
        val preferred = settings.activeProfileId.first()
        hideNewCatsProfile.value = profileDao.resolveExistingProfileId(preferred) ?: -1L
    }
    // The flow is rebuilt when the profile changes. It reports false until its first value
    // arrives.
    val hideNewCats = settings.hideNewCategoriesDefault(hideNewCatsProfile.value)
        .collectAsStateWithLifecycle(initialValue = false)
    val xtreamClient: XtreamClient = koinInject()
    val channelDao: ChannelDao = koinInject()
    val sourceDao: SourceDao = koinInject()
    val hlsTest = remember { mutableStateOf<HlsTestUi>(HlsTestUi.Idle) }
    val testedSupport = remember(initial) { mutableStateOf<HlsSupport?>(null) }
    // Reset the HLS test whenever the connection inputs change.
    LaunchedEffect(server.value, username.value, password.value) {
        hlsTest.value = HlsTestUi.Idle
        testedSupport.value = null
    }
    val sourceTester: SourceTester = koinInject()
    val sourceTest = remember { mutableStateOf<SourceTestUi?>(null) }
    var confirmMeasure = remember { mutableStateOf(false) }
    // Running connection measurement; cancelled when the test dialog is stopped.
    val measureJob = remember { mutableStateOf<Job?>(null) }
    val connectionLimits: ConnectionLimits = koinInject()
    val player: OwnTVPlayer = koinInject()
    val livePreview: LivePreviewEngine = koinInject()
    val enginePool: LiveEnginePool = koinInject()
    // Keyed on the flow itself, so a different flow restarts collection and the old collector is
    // cancelled.
    LaunchedEffect(remotePayload) {
        remotePayload?.collect { payload ->
            applyRemotePayload(
                payload, editing, onRemotePayloadConsumed, this, name, userAgent, epgUrl, isDefault,
                autoRefresh, hasRemoteStalkerScopes, m3uUrl, kind, portalUrl, mac, stalkerSerialNumber,
                stalkerDeviceId, stalkerDeviceId2, stalkerSignature, syncLive, syncMovies, syncSeries,
                server, username, password, startImportFocus,
            )
        }
    }
    // New Stalker sources sync movies and series later unless a remote payload set the scopes.
    LaunchedEffect(kind.value, initial, hasRemoteStalkerScopes.value) {
        // Only a new Stalker source whose three sections are all still at the Now default is
        // changed. If the user has already changed any section, or a remote payload set the
        // scopes, the choices are left alone. Switching away from Stalker again does not restore
        // Now.
        if (initial == null && kind.value == SourceKind.STALKER && !hasRemoteStalkerScopes.value) {
            if (syncLive.value == SyncScopeChoice.Now &&
                syncMovies.value == SyncScopeChoice.Now &&
                syncSeries.value == SyncScopeChoice.Now
            ) {
                syncMovies.value = SyncScopeChoice.Later
                syncSeries.value = SyncScopeChoice.Later
            }
        }
    }
    val showContentToggles = kind.value == SourceKind.XTREAM || kind.value == SourceKind.STALKER
    // Xtream and Stalker sources need at least one section to sync.
    val hasAnySectionOn = syncLive.value != SyncScopeChoice.Off ||
        syncMovies.value != SyncScopeChoice.Off || syncSeries.value != SyncScopeChoice.Off
    // An unparseable MAC yields null, which blocks both submitting and testing a Stalker source.
    val macValid = StalkerClient.canonicalizeMac(mac.value) != null
    // M3U sources have no section toggles, so only Xtream and Stalker require a section that is
    // not Off.
    val canStart = when (kind.value) {
        SourceKind.XTREAM -> server.value.isNotBlank() && username.value.isNotBlank() &&
            password.value.isNotBlank() && hasAnySectionOn
        SourceKind.M3U -> m3uUrl.value.isNotBlank()
        SourceKind.STALKER -> StalkerClient.isValidPortalUrl(portalUrl.value) && macValid && hasAnySectionOn
    }
    // Local playlist files (absolute paths) cannot be connection-tested.
    val canTest = when (kind.value) {
        SourceKind.XTREAM -> server.value.isNotBlank() && username.value.isNotBlank() &&
            password.value.isNotBlank()
        // Paths from the file browser are absolute and start with "/", so a local file is never
        // offered for a connection test.
        SourceKind.M3U -> m3uUrl.value.isNotBlank() && !m3uUrl.value.startsWith("/")
        SourceKind.STALKER -> StalkerClient.isValidPortalUrl(portalUrl.value) && macValid
    }
    val submit: () -> Unit = {
        submitSource(
            onStartXtream, onStartM3u, onStartStalker, kind, name, server, username, password, userAgent,
            referer, epgUrl, autoRefresh, syncLive, syncMovies, syncSeries, isDefault, preferHls, m3uUrl,
            portalUrl, mac, stalkerSerialNumber, stalkerDeviceId, stalkerDeviceId2, stalkerSignature,
        )
    }
    val pageTitle = stringResource(if (editing) R.string.setup_edit_source else R.string.settings_add_type_here)
    // When editing, the parent crumb and the back hint name the playlists list. Otherwise they
    // name the add-source step.
    val parent = stringResource(if (editing) R.string.settings_playlists else R.string.setup_add_source)
    val ok = stringResource(R.string.common_ok)
    val back = stringResource(R.string.common_back)
    val fieldHelp = stringResource(R.string.settings_form_field_help)
    val submitLabel = stringResource(
        if (editing) R.string.setup_update_source_save else R.string.setup_start_import
    )
    val submitButton: @Composable () -> Unit = {
        StartImportButton(canStart, submitLabel, submit, startImportFocus)
    }
    // Moving right from a field lands on the submit button.
    val toSubmit = Modifier.focusProperties { right = startImportFocus }
    // The hint appears only while the form can be submitted.
    val submitHint = if (canStart) "\u25b6" to submitLabel else null
    val openKeys = listOf(ok to stringResource(R.string.settings_key_open), back to parent)
    val changeKeys = listOf(ok to stringResource(R.string.settings_key_change), back to parent)
    val switchKeys = listOf(ok to stringResource(R.string.settings_key_switch), back to parent)
    Box(modifier = modifier.fillMaxSize()) {
        StageFullPage(
            listOf(parent), pageTitle, "", onBack,
            initialFocus = firstFocus,
            showKeyHints = false,
        ) {
            AddSourceForm(
                editing, back, parent, name, server, username, password, m3uUrl, toSubmit, openKeys,
                portalUrl, mac, macValid, stalkerSerialNumber, stalkerDeviceId, stalkerDeviceId2,
                stalkerSignature, userAgent, referer, changeKeys, showDefaultToggle, isDefault, switchKeys,
                ok, canTest, initial, scope, sourceTester, channelDao, xtreamClient, testedSupport, sourceDao,
                preferHls, showContentToggles, syncLive, syncMovies, syncSeries, settings, hideNewCats,
                onStartStalker, kind, submitHint, submitButton, fieldHelp, showFileBrowser,
                showUaPresetPicker, autoRefresh, showAutoRefreshPicker, sourceTest, hlsTest,
                hideNewCatsProfile,
            )
        }
        if (showFileBrowser.value) {
            StorageBrowser(
                stringResource(R.string.setup_pick_playlist_file),
                BrowseMode.FILE,
                { file ->
                    showFileBrowser.value = false
                    // The picker is closed first and the absolute path becomes the playlist URL. A
                    // name the user already typed is kept.
                    m3uUrl.value = file.absolutePath
                    // Name an unnamed source after the picked file.
                    if (name.value.isBlank()) {
                        name.value = file.nameWithoutExtension
                    }
                },
                { showFileBrowser.value = false },
                setOf("m3u", "m3u8"),
            )
        }
        if (showUaPresetPicker.value) {
            // Picker keys are the label resource ids as strings. A user agent matching no preset,
            // such as a custom one, shows the first preset as selected.
            val options = MAG_USER_AGENTS.map { it.labelRes.toString() to stringResource(it.labelRes) }
            val selected = MAG_USER_AGENTS.firstOrNull { it.userAgent == userAgent.value }?.labelRes?.toString()
                ?: MAG_USER_AGENTS.first().labelRes.toString()
            PickerDialog(
                stringResource(R.string.setup_device_model_preset_title),
                options,
                selected,
                { labelRes ->
                    userAgent.value = MAG_USER_AGENTS.firstOrNull { it.labelRes.toString() == labelRes }?.userAgent ?: ""
                    showUaPresetPicker.value = false
                },
                { showUaPresetPicker.value = false },
            )
        }
        if (showAutoRefreshPicker.value) {
            // Options are keyed by enum name, matching the current mode's name as the selection.
            val options = PlaylistAutoRefresh.entries.map { it.name to refreshModeLabel(it) }
            PickerDialog(
                stringResource(R.string.setup_auto_refresh_title),
                options,
                autoRefresh.value.mode.name,
                { mode -> selectAutoRefreshMode(showAutoRefreshPicker, showManualDaysPicker, autoRefresh, mode) },
                { showAutoRefreshPicker.value = false },
            )
        }
        if (showManualDaysPicker.value) {
            ManualDaysDialog(
                autoRefresh.value.manualDays,
                { days ->
                    autoRefresh.value = PlaylistRefresh(PlaylistAutoRefresh.MANUAL, days)
                    showManualDaysPicker.value = false
                },
                { showManualDaysPicker.value = false },
            )
        }
        // The measurement starts only after this warning is confirmed. The confirm flag is set
        // only by a retest, which requires an existing source.
        if (confirmMeasure.value) {
            ConfirmDialog(
                title = stringResource(R.string.settings_sources_probe_title),
                message = stringResource(R.string.settings_sources_probe_warning),
                onConfirm = {
                    confirmMeasure.value = false
                    runConnectionMeasurement(
                        initial = initial, scope = scope, name = name, measureJob = measureJob,
                        connectionLimits = connectionLimits, tester = sourceTester, player = player,
                        livePreview = livePreview, enginePool = enginePool, sourceTest = sourceTest,
                    )
                },
                onDismiss = { confirmMeasure.value = false },
                confirmTextRes = R.string.settings_sources_retest,
            )
        }
        sourceTest.value?.let { st ->
            val currentInitial = initial
            SourceTestDialog(
                state = st,
                onDismiss = { sourceTest.value = null },
                onRetest = if (currentInitial != null) ({ confirmMeasure.value = true }) else null,
                onStop = {
                    measureJob.value?.cancel()
                    measureJob.value = null
                    sourceTest.value = null
                },
            )
        }
    }
}
