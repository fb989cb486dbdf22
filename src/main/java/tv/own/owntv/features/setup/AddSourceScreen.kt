/*
 * Shows a form for adding a new IPTV source or editing a saved one, covering three kinds: Xtream,
 * M3U playlist and Stalker portal. AddSourceScreen creates one remembered MutableState per field
 * and passes those holders, not their values, to AddSourceForm, the function-object click handlers
 * and the helper functions, so every piece reads and writes the same state. Fields are filled from
 * the saved source or from companion payloads, and canStart and canTest are derived from them on
 * each recomposition. Submitting sends the current values to the callback for the selected kind.
 * The connection test, the connection measurement and the HLS probe run in the screen's coroutine
 * scope and report back through their own state holders, which the dialogs in the outer Box
 * observe.
 */
package tv.own.owntv.features.setup

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import org.koin.compose.koinInject
import tv.own.owntv.R
import tv.own.owntv.core.companion.CompanionPayload
import tv.own.owntv.core.database.dao.ChannelDao
import tv.own.owntv.core.database.dao.ProfileDao
import tv.own.owntv.core.database.dao.SourceDao
import tv.own.owntv.core.database.dao.resolveExistingProfileId
import tv.own.owntv.core.database.entity.SourceEntity
import tv.own.owntv.core.live.ConnectionLimits
import tv.own.owntv.core.live.ProbeProgress
import tv.own.owntv.core.model.HlsSupport
import tv.own.owntv.core.model.SourceType
import tv.own.owntv.core.parser.HlsProbe
import tv.own.owntv.core.parser.XtreamClient
import tv.own.owntv.core.repository.SourceTester
import tv.own.owntv.core.settings.PlaylistAutoRefresh
import tv.own.owntv.core.settings.PlaylistRefresh
import tv.own.owntv.core.settings.SettingsRepository
import tv.own.owntv.core.setup.MAG_USER_AGENTS
import tv.own.owntv.core.setup.displayText
import tv.own.owntv.core.stalker.StalkerClient
import tv.own.owntv.core.sync.SyncScopeChoice
import tv.own.owntv.features.settings.ConfirmDialog
import tv.own.owntv.features.settings.PickerDialog
import tv.own.owntv.features.settings.SettingHelp
import tv.own.owntv.features.settings.SettingValue
import tv.own.owntv.features.settings.SourceTestDialog
import tv.own.owntv.features.settings.SourceTestUi
import tv.own.owntv.features.settings.StageAction
import tv.own.owntv.features.settings.StageActionColumn
import tv.own.owntv.features.settings.StageFieldRow
import tv.own.owntv.features.settings.StageFullPage
import tv.own.owntv.features.settings.StageSettingRow
import tv.own.owntv.features.settings.StageSettingsHeading
import tv.own.owntv.player.LiveEnginePool
import tv.own.owntv.player.LivePreviewEngine
import tv.own.owntv.player.OwnTVPlayer
import tv.own.owntv.ui.components.BrowseMode
import tv.own.owntv.ui.components.DayStepperDialog
import tv.own.owntv.ui.components.OwnTVIcon
import tv.own.owntv.ui.components.StorageBrowser

/**
 * Owns all form state and the dialogs drawn over the form. Every field lives here as a remembered
 * state holder, so the form rows, the pickers and the remote payload collector all change the same
 * values. Whether the import can start and whether a test can run is worked out again from those
 * states on each recomposition.
 */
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
    // Not keyed on initial, unlike the fields below, so the selected kind keeps its value while
    // the screen stays composed. Any saved type other than M3U or STALKER, and a null initial,
    // both start as XTREAM.
    val kind = remember {
        mutableStateOf(
            when (initial?.type) {
                SourceType.M3U -> SourceKind.M3U
                SourceType.STALKER -> SourceKind.STALKER
                else -> SourceKind.XTREAM
            }
        )
    }
    // Keyed on initial, so passing a different saved source recreates this state from that source.
    // An add (null initial) starts with an empty string.
    val name = remember(initial) { mutableStateOf(initial?.name.orEmpty()) }
    val server = remember(initial) {
        // Each kind has its own URL state, and only the one matching the saved type receives
        // initial.url. Switching kinds while editing therefore never shows an Xtream server
        // address in the playlist or portal field.
        mutableStateOf(if (initial?.type == SourceType.XTREAM) initial.url else "")
    }
    // Empty when adding, or when the saved source has no username.
    val username = remember(initial) { mutableStateOf(initial?.username.orEmpty()) }
    // Pre-filled from the saved source, so leaving the field unchanged while editing submits the
    // stored password again.
    val password = remember(initial) { mutableStateOf(initial?.password.orEmpty()) }
    // Holds either a remote playlist URL or the absolute path of a picked local file. A leading
    // "/" is what separates the two further down.
    val m3uUrl = remember(initial) {
        mutableStateOf(if (initial?.type == SourceType.M3U) initial.url else "")
    }
    // Stalker portal fields.
    val portalUrl = remember(initial) {
        mutableStateOf(if (initial?.type == SourceType.STALKER) initial.url else "")
    }
    // The raw MAC as typed. Whether it is valid is checked further down through
    // StalkerClient.canonicalizeMac.
    val mac = remember(initial) { mutableStateOf(initial?.mac.orEmpty()) }
    // Optional Stalker serial number, pre-filled from the saved source or empty.
    val stalkerSerialNumber = remember(initial) { mutableStateOf(initial?.stalkerSerialNumber.orEmpty()) }
    // Optional Stalker device id.
    val stalkerDeviceId = remember(initial) { mutableStateOf(initial?.stalkerDeviceId.orEmpty()) }
    // Optional second Stalker device id.
    val stalkerDeviceId2 = remember(initial) { mutableStateOf(initial?.stalkerDeviceId2.orEmpty()) }
    // Optional Stalker signature.
    val stalkerSignature = remember(initial) { mutableStateOf(initial?.stalkerSignature.orEmpty()) }
    // Controls the device model preset dialog. Only the Stalker section opens it.
    val showUaPresetPicker = remember { mutableStateOf(false) }
    // Optional EPG URL. The form shows no field for it; it is filled from the saved source or from
    // a remote payload and is passed on when the import starts.
    val epgUrl = remember(initial) { mutableStateOf(initial?.epgUrl.orEmpty()) }
    // An empty string means no custom user agent. formSource turns a blank value into null.
    val userAgent = remember(initial) { mutableStateOf(initial?.userAgent.orEmpty()) }
    // Read from the saved source's httpReferer and written back to that field by formSource.
    val referer = remember(initial) { mutableStateOf(initial?.httpReferer.orEmpty()) }
    // Keyed only on initialAutoRefresh, so the caller sets the starting refresh mode separately
    // from the saved source.
    val autoRefresh = remember(initialAutoRefresh) { mutableStateOf(initialAutoRefresh) }
    // Starting value of the default-playlist switch, keyed on the caller's value.
    val isDefault = remember(initialIsDefault) { mutableStateOf(initialIsDefault) }
    // Comparing with true turns both a null initial and a false flag into false.
    val preferHls = remember(initial) { mutableStateOf(initial?.preferHls == true) }
    // A new source starts with every section on Now. An edited source maps each saved flag to Now
    // or Off, so Later is never the starting choice when editing.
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
    // Opens the storage browser used to pick a local M3U file.
    val showFileBrowser = remember { mutableStateOf(false) }
    // Opens the auto-refresh mode picker. Choosing MANUAL there opens the days dialog as well.
    val showAutoRefreshPicker = remember { mutableStateOf(false) }
    // Custom-days dialog for the manual refresh mode.
    val showManualDaysPicker = remember { mutableStateOf(false) }
    // firstFocus goes to the page rows; startImportFocus goes to the submit button and is also
    // handed to the remote payload collector.
    val firstFocus = remember { FocusRequester() }
    val startImportFocus = remember { FocusRequester() }
    // Runs once on first composition. runCatching keeps a focus request made before the requester
    // is attached from failing the effect.
    LaunchedEffect(Unit) {
        runCatching { firstFocus.requestFocus() }
    }
    // Settings and profile storage are needed to resolve the profile whose hide-new-categories
    // default is shown.
    val settings: SettingsRepository = koinInject()
    val profileDao: ProfileDao = koinInject()
    // Tied to this composition. The tests and the measurement launched in it are cancelled when
    // the screen leaves the composition.
    val scope = rememberCoroutineScope()
    // Profile whose hide-new-categories default is shown; -1 until resolved.
    val hideNewCatsProfile = remember { mutableStateOf(-1L) }
    // Starts from the active profile id. If resolveExistingProfileId finds no existing profile,
    // the id stays -1 and the hide-new-categories row stays hidden.
    LaunchedEffect(Unit) {
        val preferred = settings.activeProfileId.first()
        hideNewCatsProfile.value = profileDao.resolveExistingProfileId(preferred) ?: -1L
    }
    // Reads the default for the current profile id. The state starts as false until the first
    // value arrives.
    val hideNewCats = settings.hideNewCategoriesDefault(hideNewCatsProfile.value)
        .collectAsStateWithLifecycle(initialValue = false)
    // Used only by the Xtream HLS probe, together with the channel and source DAOs below.
    val xtreamClient: XtreamClient = koinInject()
    val channelDao: ChannelDao = koinInject()
    val sourceDao: SourceDao = koinInject()
    // HLS probe state: Idle before any probe, Testing while one runs, then Complete or Failed.
    val hlsTest = remember { mutableStateOf<HlsTestUi>(HlsTestUi.Idle) }
    // Support level found by the HLS probe in this session. Null means no probe has finished yet,
    // and the prefer-HLS row then falls back to the saved source's value.
    val testedSupport = remember(initial) { mutableStateOf<HlsSupport?>(null) }
    // Reset the HLS test whenever the connection inputs change.
    LaunchedEffect(server.value, username.value, password.value) {
        hlsTest.value = HlsTestUi.Idle
        testedSupport.value = null
    }
    val sourceTester: SourceTester = koinInject()
    // Null means no test dialog is open. Any other value is what SourceTestDialog displays.
    val sourceTest = remember { mutableStateOf<SourceTestUi?>(null) }
    var confirmMeasure = remember { mutableStateOf(false) }
    // Running connection measurement; cancelled when the test dialog is stopped.
    val measureJob = remember { mutableStateOf<Job?>(null) }
    // Connection limits, the player, the live preview and the engine pool are used only by
    // runConnectionMeasurement.
    val connectionLimits: ConnectionLimits = koinInject()
    val player: OwnTVPlayer = koinInject()
    val livePreview: LivePreviewEngine = koinInject()
    val enginePool: LiveEnginePool = koinInject()
    // Restarts when a different flow is passed and does nothing when it is null. The collector
    // receives the effect's own coroutine scope along with every form state it may overwrite.
    LaunchedEffect(remotePayload) {
        remotePayload?.collect(
            RemotePayloadCollector(
                editing, onRemotePayloadConsumed, this, name, userAgent, epgUrl, isDefault,
                autoRefresh, hasRemoteStalkerScopes, m3uUrl, kind, portalUrl, mac, stalkerSerialNumber,
                stalkerDeviceId, stalkerDeviceId2, stalkerSignature, syncLive, syncMovies, syncSeries,
                server, username, password, startImportFocus,
            )
        )
    }
    // New Stalker sources sync movies and series later unless a remote payload set the scopes.
    LaunchedEffect(kind.value, initial, hasRemoteStalkerScopes.value) {
        // Applies only to new Stalker sources whose scopes did not come from a remote payload. It
        // changes the scopes only while all three are still on their default Now, so a choice the
        // user already made is kept. For example, switching an untouched form from Xtream to
        // Stalker sets movies and series to Later; switching back to Xtream leaves them on Later.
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
    // M3U sources show no sync section, so their scopes are ignored on submit.
    val showContentToggles = kind.value == SourceKind.XTREAM || kind.value == SourceKind.STALKER
    // Xtream and Stalker sources need at least one section to sync.
    val hasAnySectionOn = syncLive.value != SyncScopeChoice.Off ||
        syncMovies.value != SyncScopeChoice.Off || syncSeries.value != SyncScopeChoice.Off
    // Invalid when canonicalizeMac returns null, which also covers an empty field.
    val macValid = StalkerClient.canonicalizeMac(mac.value) != null
    // Decides whether the submit button and its key hint appear. M3U needs only a non-blank URL,
    // because its sync scopes play no part.
    val canStart = when (kind.value) {
        SourceKind.XTREAM -> server.value.isNotBlank() && username.value.isNotBlank() &&
            password.value.isNotBlank() && hasAnySectionOn
        SourceKind.M3U -> m3uUrl.value.isNotBlank()
        SourceKind.STALKER -> StalkerClient.isValidPortalUrl(portalUrl.value) && macValid && hasAnySectionOn
    }
    // Local playlist files (absolute paths) cannot be connection-tested.
    val canTest = when (kind.value) {
        // Same as canStart for Xtream, except that no sync section has to be on, so a source can
        // be tested before its scopes are chosen.
        SourceKind.XTREAM -> server.value.isNotBlank() && username.value.isNotBlank() &&
            password.value.isNotBlank()
        // The leading "/" is also how the M3U section recognises a picked local file. A remote URL
        // never starts with it.
        SourceKind.M3U -> m3uUrl.value.isNotBlank() && !m3uUrl.value.startsWith("/")
        // Stalker needs a valid portal URL and a valid MAC, without the section check.
        SourceKind.STALKER -> StalkerClient.isValidPortalUrl(portalUrl.value) && macValid
    }
    // Built again on each recomposition. Because it passes the state holders, submitSource reads
    // the values as they are at click time.
    val submit: () -> Unit = {
        submitSource(
            onStartXtream, onStartM3u, onStartStalker, kind, name, server, username, password, userAgent,
            referer, epgUrl, autoRefresh, syncLive, syncMovies, syncSeries, isDefault, preferHls, m3uUrl,
            portalUrl, mac, stalkerSerialNumber, stalkerDeviceId, stalkerDeviceId2, stalkerSignature,
        )
    }
    // Editing and adding use different page titles, breadcrumbs and submit labels.
    val pageTitle = stringResource(if (editing) R.string.setup_edit_source else R.string.settings_add_type_here)
    val parent = stringResource(if (editing) R.string.settings_playlists else R.string.setup_add_source)
    val ok = stringResource(R.string.common_ok)
    val back = stringResource(R.string.common_back)
    val fieldHelp = stringResource(R.string.settings_form_field_help)
    val submitLabel = stringResource(
        if (editing) R.string.setup_update_source_save else R.string.setup_start_import
    )
    // Used twice: as the button itself and as the preview inside every help panel.
    // StartImportButton draws nothing while canStart is false.
    val submitButton: @Composable () -> Unit = {
        StartImportButton(canStart, submitLabel, submit, startImportFocus)
    }
    // Moving right from a field lands on the submit button.
    val toSubmit = Modifier.focusProperties { right = startImportFocus }
    // Null while the import cannot start, so no help panel offers the submit key then.
    val submitHint = if (canStart) "\u25b6" to submitLabel else null
    // In each key list, back-to-parent comes last, and sourceHelp keeps it last when it inserts
    // the submit hint.
    val openKeys = listOf(ok to stringResource(R.string.settings_key_open), back to parent)
    val changeKeys = listOf(ok to stringResource(R.string.settings_key_change), back to parent)
    val switchKeys = listOf(ok to stringResource(R.string.settings_key_switch), back to parent)
    // The dialogs below are later children of this Box, so they are drawn over the form while
    // their flags are set.
    Box(modifier = modifier.fillMaxSize()) {
        // The page rows get firstFocus, which the first-composition effect requests.
        StageFullPage(
            listOf(parent), pageTitle, "", onBack,
            rowsFocus = firstFocus,
        ) {
            // Receives the state holders, so every row writes straight into the screen's state.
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
        // Lists only files ending in m3u or m3u8. Picking a file closes the browser before the
        // fields change.
        if (showFileBrowser.value) {
            StorageBrowser(
                stringResource(R.string.setup_pick_playlist_file),
                BrowseMode.FILE,
                { file ->
                    showFileBrowser.value = false
                    // An absolute path, so canTest turns false and the M3U section shows the file
                    // name.
                    m3uUrl.value = file.absolutePath
                    // Name an unnamed source after the picked file.
                    if (name.value.isBlank()) {
                        // Only a blank name is replaced. For "/storage/lists/sports.m3u" the name
                        // becomes "sports".
                        name.value = file.nameWithoutExtension
                    }
                },
                { showFileBrowser.value = false },
                setOf("m3u", "m3u8"),
            )
        }
        if (showUaPresetPicker.value) {
            // Each option is keyed by its label resource id written as a string, and that key maps
            // the pick back to the preset.
            val options = MAG_USER_AGENTS.map { it.labelRes.toString() to stringResource(it.labelRes) }
            // Highlights the preset whose user agent equals the current one. With no match, the
            // first preset is highlighted.
            val selected = MAG_USER_AGENTS.firstOrNull { it.userAgent == userAgent.value }?.labelRes?.toString()
                ?: MAG_USER_AGENTS.first().labelRes.toString()
            PickerDialog(
                stringResource(R.string.setup_device_model_preset_title),
                options,
                selected,
                { labelRes ->
                    userAgent.value = MAG_USER_AGENTS.firstOrNull { it.labelRes.toString() == labelRes }?.userAgent ?: ""
                    // The picker closes after every selection.
                    showUaPresetPicker.value = false
                },
                { showUaPresetPicker.value = false },
            )
        }
        if (showAutoRefreshPicker.value) {
            // Keyed by enum name, which selectAutoRefreshMode parses back into the mode.
            val options = PlaylistAutoRefresh.entries.map { it.name to refreshModeLabel(it) }
            // The current mode name marks the selected option.
            PickerDialog(
                stringResource(R.string.setup_auto_refresh_title),
                options,
                autoRefresh.value.mode.name,
                { mode -> selectAutoRefreshMode(showAutoRefreshPicker, showManualDaysPicker, autoRefresh, mode) },
                { showAutoRefreshPicker.value = false },
            )
        }
        // Opens at the current manual day count. Confirming sets MANUAL together with the chosen
        // days in one value.
        if (showManualDaysPicker.value) {
            ManualDaysDialog(
                autoRefresh.value.manualDays,
                { days ->
                    autoRefresh.value = PlaylistRefresh(PlaylistAutoRefresh.MANUAL, days)
                    // Dismissing the dialog instead leaves autoRefresh unchanged.
                    showManualDaysPicker.value = false
                },
                { showManualDaysPicker.value = false },
            )
        }
        // The measurement stops all playback, so it runs only after this confirmation. The flag is
        // cleared before the measurement starts, so the confirmation closes first.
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
        // The measurement needs a saved source, so Retest is offered only when editing. In add
        // mode the dialog shows only the result of the one-shot test.
        sourceTest.value?.let { st ->
            val currentInitial = initial
            // Dismiss only clears the state: a test still running finishes in the background and
            // its result is dropped. Stop also cancels the measurement job.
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

// Read and write accessors for the screen's remembered form state.

private fun readSourceKind(kindState: MutableState<SourceKind>): SourceKind = kindState.value
/**
 * The internal write accessors can also be called from other files of this module. The private
 * ones are limited to this file.
 */
internal fun writeSourceKind(kindState: MutableState<SourceKind>, kind: SourceKind) { kindState.value = kind }
private fun readName(nameState: MutableState<String>): String = nameState.value
internal fun writeName(nameState: MutableState<String>, s: String) { nameState.value = s }
private fun readServer(serverState: MutableState<String>): String = serverState.value
internal fun writeServer(serverState: MutableState<String>, s: String) { serverState.value = s }
private fun readUsername(usernameState: MutableState<String>): String = usernameState.value
internal fun writeUsername(usernameState: MutableState<String>, s: String) { usernameState.value = s }
private fun readPassword(passwordState: MutableState<String>): String = passwordState.value
internal fun writePassword(passwordState: MutableState<String>, s: String) { passwordState.value = s }
private fun readM3uUrl(m3uUrlState: MutableState<String>): String = m3uUrlState.value
internal fun writeM3uUrl(m3uUrlState: MutableState<String>, s: String) { m3uUrlState.value = s }
private fun readPortalUrl(portalUrlState: MutableState<String>): String = portalUrlState.value
internal fun writePortalUrl(portalUrlState: MutableState<String>, s: String) { portalUrlState.value = s }
private fun readMac(macState: MutableState<String>): String = macState.value
internal fun writeMac(macState: MutableState<String>, s: String) { macState.value = s }
private fun readStalkerSerialNumber(stalkerSerialNumberState: MutableState<String>): String = stalkerSerialNumberState.value
internal fun writeStalkerSerialNumber(stalkerSerialNumberState: MutableState<String>, s: String) { stalkerSerialNumberState.value = s }
private fun readStalkerDeviceId(stalkerDeviceIdState: MutableState<String>): String = stalkerDeviceIdState.value
internal fun writeStalkerDeviceId(stalkerDeviceIdState: MutableState<String>, s: String) { stalkerDeviceIdState.value = s }
private fun readStalkerDeviceId2(stalkerDeviceId2State: MutableState<String>): String = stalkerDeviceId2State.value
internal fun writeStalkerDeviceId2(stalkerDeviceId2State: MutableState<String>, s: String) { stalkerDeviceId2State.value = s }
private fun readStalkerSignature(stalkerSignatureState: MutableState<String>): String = stalkerSignatureState.value
internal fun writeStalkerSignature(stalkerSignatureState: MutableState<String>, s: String) { stalkerSignatureState.value = s }
private fun readShowUaPresetPicker(showUaPresetPickerState: MutableState<Boolean>): Boolean = showUaPresetPickerState.value
private fun writeShowUaPresetPicker(showUaPresetPickerState: MutableState<Boolean>, z: Boolean) { showUaPresetPickerState.value = z }
private fun readEpgUrl(epgUrlState: MutableState<String>): String = epgUrlState.value
internal fun writeEpgUrl(epgUrlState: MutableState<String>, s: String) { epgUrlState.value = s }
private fun readUserAgent(userAgentState: MutableState<String>): String = userAgentState.value
internal fun writeUserAgent(userAgentState: MutableState<String>, s: String) { userAgentState.value = s }
private fun readReferer(refererState: MutableState<String>): String = refererState.value
private fun writeReferer(refererState: MutableState<String>, s: String) { refererState.value = s }
private fun readAutoRefresh(autoRefreshState: MutableState<PlaylistRefresh>): PlaylistRefresh = autoRefreshState.value
internal fun writeAutoRefresh(autoRefreshState: MutableState<PlaylistRefresh>, refresh: PlaylistRefresh) { autoRefreshState.value = refresh }
private fun readIsDefault(isDefaultState: MutableState<Boolean>): Boolean = isDefaultState.value
internal fun writeIsDefault(isDefaultState: MutableState<Boolean>, z: Boolean) { isDefaultState.value = z }
private fun readPreferHls(preferHlsState: MutableState<Boolean>): Boolean = preferHlsState.value
private fun writePreferHls(preferHlsState: MutableState<Boolean>, z: Boolean) { preferHlsState.value = z }
/** The sync scope the user chose for each content type. */
private fun readSyncLive(syncLiveState: MutableState<SyncScopeChoice>): SyncScopeChoice = syncLiveState.value
internal fun writeSyncLive(syncLiveState: MutableState<SyncScopeChoice>, choice: SyncScopeChoice) { syncLiveState.value = choice }
private fun readSyncMovies(syncMoviesState: MutableState<SyncScopeChoice>): SyncScopeChoice = syncMoviesState.value
internal fun writeSyncMovies(syncMoviesState: MutableState<SyncScopeChoice>, choice: SyncScopeChoice) { syncMoviesState.value = choice }
private fun readSyncSeries(syncSeriesState: MutableState<SyncScopeChoice>): SyncScopeChoice = syncSeriesState.value
internal fun writeSyncSeries(syncSeriesState: MutableState<SyncScopeChoice>, choice: SyncScopeChoice) { syncSeriesState.value = choice }
private fun readHasRemoteStalkerScopes(hasRemoteStalkerScopesState: MutableState<Boolean>): Boolean = hasRemoteStalkerScopesState.value
internal fun writeHasRemoteStalkerScopes(hasRemoteStalkerScopesState: MutableState<Boolean>, z: Boolean) { hasRemoteStalkerScopesState.value = z }
private fun readShowFileBrowser(showFileBrowserState: MutableState<Boolean>): Boolean = showFileBrowserState.value
private fun writeShowFileBrowser(showFileBrowserState: MutableState<Boolean>, z: Boolean) { showFileBrowserState.value = z }
private fun readShowAutoRefreshPicker(showAutoRefreshPickerState: MutableState<Boolean>): Boolean = showAutoRefreshPickerState.value
private fun writeShowAutoRefreshPicker(showAutoRefreshPickerState: MutableState<Boolean>, z: Boolean) { showAutoRefreshPickerState.value = z }
private fun readShowManualDaysPicker(showManualDaysPickerState: MutableState<Boolean>): Boolean = showManualDaysPickerState.value
private fun writeShowManualDaysPicker(showManualDaysPickerState: MutableState<Boolean>, z: Boolean) { showManualDaysPickerState.value = z }
/**
 * Returns -1 until the profile is resolved, or when no existing profile was found.
 */
internal fun readHideNewCatsProfile(hideNewCatsProfileState: MutableState<Long>): Long = hideNewCatsProfileState.value
private fun writeHideNewCatsProfile(hideNewCatsProfileState: MutableState<Long>, l: Long) { hideNewCatsProfileState.value = l }
/**
 * Read-only because the value comes from a settings flow. A change goes through the settings
 * repository instead.
 */
internal fun readHideNewCats(hideNewCatsState: State<Boolean>): Boolean = hideNewCatsState.value
private fun readHlsTest(hlsTestState: MutableState<HlsTestUi>): HlsTestUi = hlsTestState.value
private fun writeHlsTest(hlsTestState: MutableState<HlsTestUi>, ui: HlsTestUi) { hlsTestState.value = ui }
private fun readTestedSupport(testedSupportState: MutableState<HlsSupport>): HlsSupport = testedSupportState.value
private fun writeTestedSupport(testedSupportState: MutableState<HlsSupport>, support: HlsSupport) { testedSupportState.value = support }
private fun readSourceTest(sourceTestState: MutableState<SourceTestUi?>): SourceTestUi? = sourceTestState.value
private fun writeSourceTest(sourceTestState: MutableState<SourceTestUi?>, ui: SourceTestUi?) { sourceTestState.value = ui }
private fun readConfirmMeasure(confirmMeasureState: MutableState<Boolean>): Boolean = confirmMeasureState.value
private fun writeConfirmMeasure(confirmMeasureState: MutableState<Boolean>, z: Boolean) { confirmMeasureState.value = z }
/** The measure job currently running, if any. */
private fun readMeasureJob(measureJobState: MutableState<Job>): Job = measureJobState.value
private fun writeMeasureJob(measureJobState: MutableState<Job>, job: Job) { measureJobState.value = job }

/**
 * Trims the value and turns a blank result into null: " ua " becomes "ua", and "  " becomes null.
 */
private fun formSourceOpt(value: String): String? = value.trim().ifBlank { null }

/** Builds the source entity for the selected kind from the form fields, keeping the initial id. */
private fun formSource(
    initial: SourceEntity?,
    userAgentState: MutableState<String>,
    refererState: MutableState<String>,
    kindState: MutableState<SourceKind>,
    nameState: MutableState<String>,
    serverState: MutableState<String>,
    usernameState: MutableState<String>,
    passwordState: MutableState<String>,
    m3uUrlState: MutableState<String>,
    portalUrlState: MutableState<String>,
    macState: MutableState<String>,
    stalkerSerialNumberState: MutableState<String>,
    stalkerDeviceIdState: MutableState<String>,
    stalkerDeviceId2State: MutableState<String>,
    stalkerSignatureState: MutableState<String>,
): SourceEntity {
    // User agent and referer are shared by every kind and are stored as null when blank.
    val ua = formSourceOpt(readUserAgent(userAgentState))
    val ref = formSourceOpt(readReferer(refererState))
    // A new source gets id 0, while an edit keeps the saved id.
    return when (readSourceKind(kindState)) {
        // The server and username are trimmed, but the password is kept exactly as typed, spaces
        // included.
        SourceKind.XTREAM -> SourceEntity(
            id = initial?.id ?: 0L,
            name = readName(nameState),
            type = SourceType.XTREAM,
            url = readServer(serverState).trim(),
            username = readUsername(usernameState).trim(),
            password = readPassword(passwordState),
            userAgent = ua,
            httpReferer = ref,
        )
        // The playlist URL is stored in the url field. No credentials are passed, so those
        // fields keep SourceEntity's defaults.
        SourceKind.M3U -> SourceEntity(
            id = initial?.id ?: 0L,
            name = readName(nameState),
            type = SourceType.M3U,
            url = readM3uUrl(m3uUrlState).trim(),
            userAgent = ua,
            httpReferer = ref,
        )
        // The portal URL goes in the url field. The MAC is trimmed but stays an empty string
        // when blank, while the four optional device fields become null when blank.
        SourceKind.STALKER -> SourceEntity(
            id = initial?.id ?: 0L,
            name = readName(nameState),
            type = SourceType.STALKER,
            url = readPortalUrl(portalUrlState).trim(),
            mac = readMac(macState).trim(),
            stalkerSerialNumber = formSourceOpt(readStalkerSerialNumber(stalkerSerialNumberState)),
            stalkerDeviceId = formSourceOpt(readStalkerDeviceId(stalkerDeviceIdState)),
            stalkerDeviceId2 = formSourceOpt(readStalkerDeviceId2(stalkerDeviceId2State)),
            stalkerSignature = formSourceOpt(readStalkerSignature(stalkerSignatureState)),
            userAgent = ua,
            httpReferer = ref,
        )
    }
}

/** Builds a source from the form and runs a one-shot test on it. */
private fun runSourceTest(
    scope: CoroutineScope,
    initial: SourceEntity?,
    userAgent: MutableState<String>,
    referer: MutableState<String>,
    kind: MutableState<SourceKind>,
    name: MutableState<String>,
    server: MutableState<String>,
    username: MutableState<String>,
    password: MutableState<String>,
    m3uUrl: MutableState<String>,
    portalUrl: MutableState<String>,
    mac: MutableState<String>,
    stalkerSerialNumber: MutableState<String>,
    stalkerDeviceId: MutableState<String>,
    stalkerDeviceId2: MutableState<String>,
    stalkerSignature: MutableState<String>,
    sourceTest: MutableState<SourceTestUi?>,
    sourceTester: SourceTester,
) {
    // Built from the current form, so unsaved edits are what gets tested.
    val source = formSource(
        initial, userAgent, referer, kind, name, server, username, password,
        m3uUrl, portalUrl, mac, stalkerSerialNumber, stalkerDeviceId, stalkerDeviceId2, stalkerSignature,
    )
    // An unnamed source is labelled by its URL in the dialog.
    val label = name.value.ifBlank { source.url }
    // Set before the coroutine starts, so a second click finds a non-null state and
    // StartSourceTestIfIdleBlock ignores it.
    sourceTest.value = SourceTestUi.Running(label)
    // Cancelled together with the screen's scope when the screen leaves the composition.
    scope.launch {
        // Suspends until the tester returns its result for the built entity.
        val result = sourceTester.test(source)
        // A dismissed test (null state) is not brought back.
        if (sourceTest.value != null) {
            // Keeps the same label as the Running state, so the dialog title does not change when
            // the result arrives.
            sourceTest.value = SourceTestUi.Done(label, result)
        }
    }
}

/** Measures the source's connection limit, then runs a source test on it. */
private fun runConnectionMeasurement(
    initial: SourceEntity?,
    scope: CoroutineScope,
    name: MutableState<String>,
    measureJob: MutableState<Job?>,
    connectionLimits: ConnectionLimits,
    tester: SourceTester,
    player: OwnTVPlayer,
    livePreview: LivePreviewEngine,
    enginePool: LiveEnginePool,
    sourceTest: MutableState<SourceTestUi?>,
) {
    // Measures the saved source, not the form's current values. Without a saved source, nothing
    // happens.
    val source = initial ?: return
    val label = name.value.ifBlank { source.url }
    // Only one measurement runs at a time. The earlier job is cancelled before the new one is
    // stored.
    val previous = measureJob.value
    previous?.cancel()
    measureJob.value = scope.launch {
        // Stop all playback before probing.
        runCatching { player.stop() }
        runCatching { livePreview.stop() }
        runCatching { enginePool.releaseAll() }
        // Shows an initial progress value before the first callback arrives.
        sourceTest.value = SourceTestUi.Measuring(label, ProbeProgress(1, 1, 4))
        // A progress report updates the dialog only while it is still in the Measuring state. A
        // dismissed or finished dialog is left as it is.
        val measuredLimit = connectionLimits.measureAndStore(source, true) { progress ->
            if (sourceTest.value is SourceTestUi.Measuring) {
                sourceTest.value = SourceTestUi.Measuring(label, progress)
            }
        }
        // The playback test runs only after the limit has been measured and stored.
        val playback = tester.test(source)
        // A dialog dismissed during the measurement is not reopened. Otherwise the result shows
        // both the playback outcome and the measured limit.
        if (sourceTest.value != null) {
            sourceTest.value = SourceTestUi.Done(
                sourceName = label,
                result = playback,
                limit = measuredLimit,
            )
        }
    }
}

// This file holds part of the setup screen's source form: it runs the HLS support
// test, starts the import for the chosen source kind, and draws the start button
// and the labelled input fields.
private fun runHlsTest(
    scope: CoroutineScope,
    hlsTest: MutableState<HlsTestUi>,
    existing: SourceEntity?,
    channelDao: ChannelDao,
    xtreamClient: XtreamClient,
    sourceDao: SourceDao,
    name: MutableState<String>,
    server: MutableState<String>,
    username: MutableState<String>,
    password: MutableState<String>,
    userAgent: MutableState<String>,
    testedSupport: MutableState<HlsSupport?>,
) {
    // Probes the credentials currently in the form, not the saved ones.
    hlsTest.value = HlsTestUi.Testing
    // The probe runs in the screen's scope; the Testing state set above stays until the probe ends
    // or the inputs change.
    scope.launch {
        // A new source has no saved id, so 0 is used and no cached stream id or stored result
        // applies.
        val id = existing?.id ?: 0L
        // Uses the trimmed server and username and the raw password, the same values inputsChanged
        // compares against. No referer is sent.
        val sourceToProbe = SourceEntity(
            id = id,
            name = name.value,
            type = SourceType.XTREAM,
            url = server.value.trim(),
            username = username.value.trim(),
            password = password.value,
            userAgent = userAgent.value.trim().ifBlank { null },
        )
        // True once the form's connection inputs differ from the ones being probed.
        fun inputsChanged(): Boolean = server.value.trim() != sourceToProbe.url ||
            username.value.trim() != sourceToProbe.username ||
            password.value != sourceToProbe.password
        // A saved source whose credentials are unchanged reuses a stream id it
        // already imported.
        val editingExistingSourceSameCredentials = existing != null &&
            existing.type == SourceType.XTREAM &&
            existing.url.trim() == sourceToProbe.url &&
            existing.username?.trim() == sourceToProbe.username &&
            existing.password == sourceToProbe.password
        // Yields the probe result, or leaves the coroutine on failure.
        val result = try {
            // A cached remote id is looked up only for a saved source whose credentials are
            // unchanged and whose id is positive.
            val cachedRemoteId = if (!editingExistingSourceSameCredentials || sourceToProbe.id <= 0) {
                null
            } else {
                // Takes any remote stream id already imported for this source from the channel
                // table.
                channelDao.anyRemoteId(sourceToProbe.id)
            }
            // A null cached id leaves the probe without a stream id imported for this source.
            xtreamClient.testHlsSupport(sourceToProbe, cachedRemoteId)
        } catch (probeFailure: CancellationException) {
            throw probeFailure
        } catch (probeFailure: Exception) {
            // A failure is shown only if the inputs are unchanged. If they changed, the effect
            // keyed on server, username and password has already reset the state to Idle, and that
            // reset is kept.
            if (!inputsChanged()) {
                // Shows the exception message, or the exception's class name when there is no
                // message.
                hlsTest.value = HlsTestUi.Failed(probeFailure.message ?: probeFailure.javaClass.simpleName)
            }
            return@launch
        }
        // A result for inputs that were edited during the probe is dropped.
        if (inputsChanged()) return@launch
        // Complete keeps the full result, which displayText turns into the row's subtitle.
        hlsTest.value = HlsTestUi.Complete(result)
        // Served maps to SUPPORTED and NotServed to UNSUPPORTED. Any other probe outcome is
        // inconclusive and maps to null.
        val probeResult = when (result.probe) {
            HlsProbe.Served -> HlsSupport.SUPPORTED
            is HlsProbe.NotServed -> HlsSupport.UNSUPPORTED
            else -> null
        }
        // Fallback order: the conclusive probe result, then the server's declared value through
        // HlsSupport.of, then UNKNOWN. For example, an inconclusive probe with a declared value
        // uses the declared value.
        val serverValue = probeResult
            ?: result.declared?.let { HlsSupport.of(it) }
            ?: HlsSupport.UNKNOWN
        // Changes the prefer-HLS description, which checks this before the saved source's value.
        testedSupport.value = serverValue
        // Needs an edited Xtream source with unchanged credentials and a positive id. New sources
        // and changed credentials only update the on-screen value.
        if (probeResult != null && editingExistingSourceSameCredentials && sourceToProbe.id > 0) {
            // Only a conclusive probe result is stored on the saved source.
            sourceDao.updateHlsSupport(sourceToProbe.id, probeResult)
        }
    }
}

/**
 * Dispatches on the selected kind and hands the state values to that kind's callback; the trimming
 * and null conversion of formSource do not apply here.
 */
private fun submitSource(
    onStartXtream: (
        name: String,
        server: String,
        username: String,
        password: String,
        epgUrl: String,
        userAgent: String,
        referer: String,
        autoRefresh: PlaylistRefresh,
        syncLive: SyncScopeChoice,
        syncMovies: SyncScopeChoice,
        syncSeries: SyncScopeChoice,
        setAsDefault: Boolean,
        preferHls: Boolean,
    ) -> Unit,
    onStartM3u: (
        name: String,
        url: String,
        epgUrl: String,
        userAgent: String,
        referer: String,
        autoRefresh: PlaylistRefresh,
        setAsDefault: Boolean,
    ) -> Unit,
    onStartStalker: (
        (
            name: String,
            portalUrl: String,
            mac: String,
            deviceId: String,
            deviceId2: String,
            signature: String,
            userAgent: String,
            epgUrl: String,
            referer: String,
            autoRefresh: PlaylistRefresh,
            setAsDefault: Boolean,
            syncLive: SyncScopeChoice,
            syncMovies: SyncScopeChoice,
            syncSeries: SyncScopeChoice,
        ) -> Unit
    )?,
    sourceKind: MutableState<SourceKind>,
    name: MutableState<String>,
    server: MutableState<String>,
    username: MutableState<String>,
    password: MutableState<String>,
    userAgent: MutableState<String>,
    referer: MutableState<String>,
    epgUrl: MutableState<String>,
    autoRefresh: MutableState<PlaylistRefresh>,
    syncLive: MutableState<SyncScopeChoice>,
    syncMovies: MutableState<SyncScopeChoice>,
    syncSeries: MutableState<SyncScopeChoice>,
    setAsDefault: MutableState<Boolean>,
    preferHls: MutableState<Boolean>,
    m3uUrl: MutableState<String>,
    portalUrl: MutableState<String>,
    stalkerMac: MutableState<String>,
    stalkerSerialNumber: MutableState<String>,
    stalkerDeviceId: MutableState<String>,
    stalkerDeviceId2: MutableState<String>,
    stalkerSignature: MutableState<String>,
) {
    // Form values are passed as typed, without the trimming that the HLS test applies, in the
    // order of the screen's callbacks. M3U uses m3uUrl instead of server.
    when (sourceKind.value) {
        // Xtream passes the server field as the URL, along with the three sync scopes and the HLS
        // preference.
        SourceKind.XTREAM ->
            onStartXtream(
                name.value,
                server.value,
                username.value,
                password.value,
                epgUrl.value,
                userAgent.value,
                referer.value,
                autoRefresh.value,
                syncLive.value,
                syncMovies.value,
                syncSeries.value,
                setAsDefault.value,
                preferHls.value,
            )
        // M3U passes no sync scopes and no HLS preference.
        SourceKind.M3U ->
            onStartM3u(
                name.value,
                m3uUrl.value,
                epgUrl.value,
                userAgent.value,
                referer.value,
                autoRefresh.value,
                setAsDefault.value,
            )
        // The safe call means that with no Stalker callback, submitting a Stalker form does
        // nothing.
        SourceKind.STALKER -> onStartStalker?.invoke(
            name.value,
            portalUrl.value,
            stalkerMac.value,
            stalkerDeviceId.value,
            stalkerDeviceId2.value,
            stalkerSignature.value,
            userAgent.value,
            epgUrl.value,
            referer.value,
            autoRefresh.value,
            setAsDefault.value,
            syncLive.value,
            syncMovies.value,
            syncSeries.value,
        )
    }
}

/**
 * Draws nothing when the import cannot start, which also removes it as a target of the focus link
 * to startImportFocus.
 */
@Composable
private fun StartImportButton(
    showButton: Boolean,
    submitTitle: String,
    requestSubmit: () -> Unit,
    startImportFocus: FocusRequester,
) {
    // The button is present only while showButton is true.
    if (!showButton) return
    // A single action column holding the submit action, focused through startImportFocus.
    StageActionColumn(
        listOf(
            StageAction(
                icon = OwnTVIcon.DOWNLOADS,
                label = submitTitle,
                onClick = remember(requestSubmit) { { requestSubmit() } },
            ),
        ),
        null,
        startImportFocus,
    )
}

/**
 * Builds the right-hand help panel for [title] and [description]. When
 * [submitHint] is given, it is spliced in just before the last of [baseKeys].
 */
private fun sourceHelp(
    submitHint: Pair<String, String>?,
    startImportFooter: @Composable () -> Unit,
    title: String,
    description: String,
    baseKeys: List<Pair<String, String>>,
): SettingHelp {
    // Inserts the submit hint just before the last key. For example [OK to Open, Back to
    // Playlists] becomes [OK to Open, hint, Back to Playlists]. Every caller passes at least one
    // key, which last() needs.
    val keys = if (submitHint != null) {
        baseKeys.dropLast(1) + submitHint + baseKeys.last()
    } else {
        // Without a hint, the keys are passed on unchanged.
        baseKeys
    }
    // The submit button is the help panel's preview, so it appears beside every field's help.
    return SettingHelp(
        title = title,
        body = description,
        hints = keys,
        preview = startImportFooter,
    )
}

/**
 * Shared text field row of the form. Its help text joins the optional supporting text and the
 * description with a space, and its only key, back to the parent, follows the submit hint.
 */
@Composable
private fun sourceField(
    description: String,
    startImportFooter: @Composable () -> Unit,
    modifier: Modifier,
    parent: String,
    submitHint: Pair<String, String>?,
    title: String,
    value: String,
    onValue: (String) -> Unit,
    placeholder: String = "",
    isPassword: Boolean = false,
    keyboardType: KeyboardType = KeyboardType.Text,
    supportingText: String? = null,
) {
    // A password field always uses the Password keyboard, whatever keyboardType says.
    StageFieldRow(
        icon = OwnTVIcon.PENCIL,
        label = title,
        value = value,
        onValueChange = onValue,
        help = sourceHelp(
            submitHint, startImportFooter, title,
            listOfNotNull(supportingText, description).joinToString(" "),
            listOf(stringResource(R.string.common_back) to parent),
        ),
        modifier = modifier,
        placeholder = placeholder,
        keyboardType = if (isPassword) KeyboardType.Password else keyboardType,
    )
}

/**
 * Form body of [AddSourceScreen]: the source-type row, the per-kind fields, the optional settings
 * rows, the connection and HLS tests, the sync scope choices and the hide-new-categories toggle.
 */
@Composable
internal fun ColumnScope.AddSourceForm(
    editing: Boolean,
    back: String,
    parent: String,
    nameDelegate: MutableState<String>,
    serverDelegate: MutableState<String>,
    usernameDelegate: MutableState<String>,
    passwordDelegate: MutableState<String>,
    m3uUrlDelegate: MutableState<String>,
    toSubmit: Modifier,
    openKeys: List<Pair<String, String>>,
    portalUrlDelegate: MutableState<String>,
    macDelegate: MutableState<String>,
    macValid: Boolean,
    stalkerSerialNumberDelegate: MutableState<String>,
    stalkerDeviceIdDelegate: MutableState<String>,
    stalkerDeviceId2Delegate: MutableState<String>,
    stalkerSignatureDelegate: MutableState<String>,
    userAgentDelegate: MutableState<String>,
    refererDelegate: MutableState<String>,
    changeKeys: List<Pair<String, String>>,
    showDefaultToggle: Boolean,
    isDefaultDelegate: MutableState<Boolean>,
    switchKeys: List<Pair<String, String>>,
    ok: String,
    canTest: Boolean,
    initial: SourceEntity?,
    scope: CoroutineScope,
    sourceTester: SourceTester,
    channelDao: ChannelDao,
    xtreamClient: XtreamClient,
    testedSupportDelegate: MutableState<HlsSupport?>,
    sourceDao: SourceDao,
    preferHlsDelegate: MutableState<Boolean>,
    showContentToggles: Boolean,
    syncLiveDelegate: MutableState<SyncScopeChoice>,
    syncMoviesDelegate: MutableState<SyncScopeChoice>,
    syncSeriesDelegate: MutableState<SyncScopeChoice>,
    settings: SettingsRepository,
    hideNewCatsDelegate: State<Boolean>,
    onStartStalker: ((
        String, String, String, String, String, String, String, String, String,
        PlaylistRefresh, Boolean, SyncScopeChoice, SyncScopeChoice, SyncScopeChoice,
    ) -> Unit)?,
    kindDelegate: MutableState<SourceKind>,
    submitHint: Pair<String, String>?,
    submitButton: @Composable () -> Unit,
    fieldHelp: String,
    showFileBrowserDelegate: MutableState<Boolean>,
    showUaPresetPickerDelegate: MutableState<Boolean>,
    autoRefreshDelegate: MutableState<PlaylistRefresh>,
    showAutoRefreshPickerDelegate: MutableState<Boolean>,
    sourceTestDelegate: MutableState<SourceTestUi?>,
    hlsTestDelegate: MutableState<HlsTestUi>,
    hideNewCatsProfileDelegate: MutableState<Long>,
) {
    // Adding a source picks the type with a segmented control; editing only shows the saved type.
    // Stalker is offered only when a pairing handler is provided.
    val kinds = buildList {
        add(SourceKind.XTREAM)
        add(SourceKind.M3U)
        if (onStartStalker != null) add(SourceKind.STALKER)
    }
    // Labels are built in the same order as kinds, so an index into kinds also selects its label.
    val kindLabels = kinds.map { k ->
        when (k) {
            SourceKind.XTREAM -> stringResource(R.string.setup_xtream)
            SourceKind.M3U -> stringResource(R.string.setup_m3u)
            SourceKind.STALKER -> stringResource(R.string.setup_stalker_mac)
        }
    }
    // Clicking cycles through the kinds and left or right steps through them. While editing, the
    // value is a plain action label, clicking changes nothing, and stepping is turned off.
    StageSettingRow(
        icon = OwnTVIcon.LIST,
        title = stringResource(R.string.settings_source_type),
        line = stringResource(R.string.settings_line_source_type),
        value = if (editing) {
            // Editing shows only the label of the saved kind.
            SettingValue.Action(kindLabels[kinds.indexOf(kindDelegate.value)])
        } else {
            // Adding shows every kind with the current one selected.
            SettingValue.Segmented(kindLabels, kinds.indexOf(kindDelegate.value))
        },
        onClick = CycleSourceKindBlock(editing, kinds, kindDelegate),
        onAdjust = if (editing) null else StepSourceKindByBlock(kinds, kindDelegate),
        help = sourceHelp(
            submitHint,
            submitButton,
            stringResource(R.string.settings_source_type),
            stringResource(
                if (editing) R.string.setup_edit_source_description
                else R.string.setup_byo_source_description,
            ),
            buildList {
                // While editing, only back is listed, because the kind cannot change.
                if (editing) add(back to parent)
                else {
                    // While adding, the change key comes before back, and the submit hint goes in
                    // between them.
                    add("◀ ▶" to stringResource(R.string.settings_key_change))
                    add(back to parent)
                }
            },
        ),
    )

    // Optional name; the placeholder shows the default.
    sourceField(
        fieldHelp,
        submitButton,
        toSubmit,
        parent,
        submitHint,
        stringResource(R.string.setup_source_name_optional),
        nameDelegate.value,
        { nameDelegate.value = it },
        stringResource(R.string.setup_default_iptv),
    )

    // Fields depend on the selected kind.
    when (kindDelegate.value) {
        // Xtream needs server, username and password. Each field links rightward focus to the
        // submit button.
        SourceKind.XTREAM -> {
            // The URI keyboard suits the server address.
            sourceField(fieldHelp, submitButton, toSubmit, parent, submitHint, stringResource(R.string.setup_server_url), serverDelegate.value, {
                serverDelegate.value = it
            }, placeholder = stringResource(R.string.setup_server_example), keyboardType = KeyboardType.Uri)
            // Username field without placeholder.
            sourceField(fieldHelp, submitButton, toSubmit, parent, submitHint, stringResource(R.string.setup_username), usernameDelegate.value, {
                usernameDelegate.value = it
            })
            // The password label changes when editing, while the field itself still holds the
            // saved password.
            sourceField(
                fieldHelp,
                submitButton,
                toSubmit, parent, submitHint,
                stringResource(if (editing) R.string.setup_password_keep else R.string.setup_password),
                passwordDelegate.value, { passwordDelegate.value = it }, isPassword = true
            )
        }
        // The playlist field takes a URL or shows the path of a picked local file, and its help
        // adds the playlist note before the general text.
        SourceKind.M3U -> {
            sourceField(
                fieldHelp,
                submitButton,
                toSubmit, parent, submitHint, stringResource(R.string.setup_playlist_url_local_file), m3uUrlDelegate.value, {
                    m3uUrlDelegate.value = it
                },
                placeholder = stringResource(R.string.setup_playlist_example),
                keyboardType = KeyboardType.Uri,
                supportingText = stringResource(R.string.settings_help_playlist_url)
            )
            // A picked local file is kept as its absolute path in the playlist URL.
            val selectedFile = remember(m3uUrlDelegate.value) {
                // Only a leading "/" counts as a local file, and File.name keeps the last path
                // segment. For example "/sdcard/list.m3u" gives "list.m3u". The value is
                // recomputed only when the URL changes.
                m3uUrlDelegate.value.takeIf { it.startsWith("/") }?.let(::File)?.name
            }
            // Opens the storage browser. The row's subtitle shows the picked file when there is
            // one.
            StageSettingRow(
                icon = OwnTVIcon.FOLDER,
                title = stringResource(R.string.settings_choose_local_file),
                line = if (selectedFile == null) {
                    // Shown while the playlist field holds a remote URL or nothing.
                    stringResource(R.string.settings_line_local_file)
                } else {
                    // The picked file's name is inserted into the prefix text.
                    stringResource(R.string.setup_local_file_prefix, selectedFile)
                },
                value = SettingValue.Opens(null),
                onClick = { showFileBrowserDelegate.value = true },
                modifier = toSubmit,
                help = sourceHelp(
                    submitHint,
                    submitButton,
                    stringResource(R.string.settings_choose_local_file),
                    stringResource(R.string.setup_local_file_choose),
                    openKeys,
                ),
            )
        }
        // Stalker needs a portal URL and a MAC, followed by optional identity fields.
        SourceKind.STALKER -> {
            // Portal URL field; canStart and canTest need StalkerClient.isValidPortalUrl to accept
            // it.
            sourceField(fieldHelp, submitButton, toSubmit, parent, submitHint, stringResource(R.string.setup_portal_url), portalUrlDelegate.value, {
                portalUrlDelegate.value = it
            }, placeholder = stringResource(R.string.setup_portal_example), keyboardType = KeyboardType.Uri)
            // The invalid-MAC note is added only to non-blank text that fails validation. An empty
            // field shows no note but still keeps the submit button hidden.
            sourceField(fieldHelp, submitButton, toSubmit, parent, submitHint, stringResource(R.string.setup_mac_address), macDelegate.value, { macDelegate.value = it }, placeholder = stringResource(R.string.setup_mac_example), supportingText = if (macDelegate.value.isNotBlank() && !macValid) stringResource(R.string.setup_mac_invalid) else null)
            // Advanced identity fields, all optional.
            StageSettingsHeading(stringResource(R.string.setup_stalker_advanced_identity), count = 5)
            // Optional serial number. formSource stores it as null when blank.
            sourceField(fieldHelp, submitButton, toSubmit, parent, submitHint, stringResource(R.string.setup_stalker_serial_number_optional), stalkerSerialNumberDelegate.value, {
                stalkerSerialNumberDelegate.value = it
            })
            // Optional device id, stored as null when blank.
            sourceField(fieldHelp, submitButton, toSubmit, parent, submitHint, stringResource(R.string.setup_stalker_device_id_optional), stalkerDeviceIdDelegate.value, {
                stalkerDeviceIdDelegate.value = it
            })
            // Optional second device id, stored as null when blank.
            sourceField(fieldHelp, submitButton, toSubmit, parent, submitHint, stringResource(R.string.setup_stalker_device_id2_optional), stalkerDeviceId2Delegate.value, {
                stalkerDeviceId2Delegate.value = it
            })
            // Optional signature, stored as null when blank.
            sourceField(fieldHelp, submitButton, toSubmit, parent, submitHint, stringResource(R.string.setup_stalker_signature_optional), stalkerSignatureDelegate.value, {
                stalkerSignatureDelegate.value = it
            })
            // The subtitle names the preset only when the user agent matches one exactly. A
            // hand-typed user agent leaves the subtitle empty.
            StageSettingRow(
                icon = OwnTVIcon.PHONE,
                title = stringResource(R.string.setup_device_model_preset),
                line = MAG_USER_AGENTS.find { it.userAgent == userAgentDelegate.value }?.let {
                    // The preset's label resource becomes the subtitle.
                    stringResource(it.labelRes)
                },
                value = SettingValue.Opens(null),
                onClick = { showUaPresetPickerDelegate.value = true },
                modifier = toSubmit,
                help = sourceHelp(
                    submitHint,
                    submitButton,
                    stringResource(R.string.setup_device_model_preset),
                    stringResource(R.string.setup_device_model_preset_title),
                    openKeys,
                ),
            )
        }
    }

    // Optional fields shared by all source kinds.
    StageSettingsHeading(stringResource(R.string.settings_form_optional), count = null)
    // Every kind uses this user agent, and the Stalker preset picker writes to the same field.
    sourceField(fieldHelp, submitButton, toSubmit, parent, submitHint, stringResource(R.string.setup_user_agent_optional), userAgentDelegate.value, {
        userAgentDelegate.value = it
    }, placeholder = stringResource(R.string.setup_user_agent_example))
    // Optional referer, stored as the source's httpReferer.
    sourceField(fieldHelp, submitButton, toSubmit, parent, submitHint, stringResource(R.string.setup_referer_optional), refererDelegate.value, {
        refererDelegate.value = it
    }, placeholder = stringResource(R.string.setup_referer_example))
    // Shows the current refresh label. A manual mode shows its day count.
    StageSettingRow(
        icon = OwnTVIcon.REFRESH,
        title = stringResource(R.string.setup_auto_refresh),
        line = stringResource(R.string.setup_auto_refresh_description),
        value = SettingValue.Choice(playlistAutoRefreshLabel(autoRefreshDelegate.value)),
        onClick = { showAutoRefreshPickerDelegate.value = true },
        modifier = toSubmit,
        help = sourceHelp(
            submitHint,
            submitButton,
            stringResource(R.string.setup_auto_refresh),
            stringResource(R.string.setup_auto_refresh_description),
            changeKeys,
        ),
    )
    // Default-playlist toggle, shown only when the caller asks for it.
    if (showDefaultToggle) {
        // Clicking flips the flag. The value is used only when the import is submitted.
        StageSettingRow(
            icon = OwnTVIcon.STAR,
            title = stringResource(R.string.setup_default_playlist),
            line = stringResource(R.string.setup_default_playlist_description),
            value = SettingValue.Switch(isDefaultDelegate.value),
            onClick = { isDefaultDelegate.value = !isDefaultDelegate.value },
            modifier = toSubmit,
            help = sourceHelp(
                submitHint,
                submitButton,
                stringResource(R.string.setup_default_playlist),
                stringResource(R.string.setup_default_playlist_description),
                switchKeys,
            ),
        )
    }

    // Manual connection test.
    val testTitle = stringResource(
        if (sourceTestDelegate.value is SourceTestUi.Running) R.string.setup_testing
        else R.string.setup_test_connection,
    )
    // Enabled only while canTest is true. The title changes to "testing" while the one-shot test
    // is Running, and the click handler ignores clicks while a dialog is open.
    StageSettingRow(
        icon = OwnTVIcon.INFO,
        title = testTitle,
        line = null,
        value = null,
        onClick = StartSourceTestIfIdleBlock(
                canTest,
                sourceTestDelegate,
                scope,
                initial,
                userAgentDelegate,
                refererDelegate,
                kindDelegate,
                nameDelegate,
                serverDelegate,
                usernameDelegate,
                passwordDelegate,
                m3uUrlDelegate,
                portalUrlDelegate,
                macDelegate,
                stalkerSerialNumberDelegate,
                stalkerDeviceIdDelegate,
                stalkerDeviceId2Delegate,
                stalkerSignatureDelegate,
                sourceTester,
            ),
        modifier = toSubmit,
        help = sourceHelp(
            submitHint, submitButton,
            testTitle,
            stringResource(R.string.setup_byo_source_description),
            listOf(ok to testTitle, back to parent),
        ),
        enabled = canTest,
    )

    // HLS support test and preference, Xtream only.
    if (kindDelegate.value == SourceKind.XTREAM) {
        // Tracks the probe state, so the title changes while a probe runs.
        val hlsTitle = stringResource(
            if (hlsTestDelegate.value is HlsTestUi.Testing) R.string.setup_hls_testing
            else R.string.setup_hls_test_support,
        )
        // The subtitle shows the finished result, or the failure message in its formatted text.
        // Idle and Testing show none.
        val hlsLine = when (val test = hlsTestDelegate.value) {
            is HlsTestUi.Complete -> displayText(test.test, LocalContext.current.resources)
            is HlsTestUi.Failed -> stringResource(R.string.setup_hls_test_failed, test.rawMessage)
            else -> null
        }
        // Clicks are ignored while a probe runs or while server, username or password is blank.
        StageSettingRow(
            icon = OwnTVIcon.LIVE_TV,
            title = hlsTitle,
            line = hlsLine,
            value = null,
            onClick = StartHlsTestIfReadyBlock(
                hlsTestDelegate,
                serverDelegate, usernameDelegate, passwordDelegate,
                scope, initial, channelDao, xtreamClient, sourceDao, nameDelegate,
                userAgentDelegate, testedSupportDelegate,
            ),
            modifier = toSubmit,
            help = sourceHelp(
                submitHint,
                submitButton,
                hlsTitle,
                hlsLine ?: stringResource(R.string.setup_prefer_hls_description),
                listOf(ok to hlsTitle, back to parent),
            ),
        )
        // The description changes with the known support level: first this session's probe, then
        // the saved source's value, then UNKNOWN. The help panel repeats the same choice.
        StageSettingRow(
            icon = OwnTVIcon.LIVE_TV,
            title = stringResource(R.string.setup_prefer_hls_live_tv),
            line = stringResource(
                when (testedSupportDelegate.value ?: initial?.hlsSupported ?: HlsSupport.UNKNOWN) {
                    // The supported, unsupported and unknown descriptions match the support value
                    // one to one.
                    HlsSupport.SUPPORTED -> R.string.setup_prefer_hls_description_supported
                    HlsSupport.UNSUPPORTED -> R.string.setup_prefer_hls_description_unsupported
                    HlsSupport.UNKNOWN -> R.string.setup_prefer_hls_description
                },
            ),
            value = SettingValue.Switch(preferHlsDelegate.value),
            onClick = { preferHlsDelegate.value = !preferHlsDelegate.value },
            modifier = toSubmit,
            help = sourceHelp(
                submitHint, submitButton, stringResource(R.string.setup_prefer_hls_live_tv),
                stringResource(
                    when (testedSupportDelegate.value ?: initial?.hlsSupported ?: HlsSupport.UNKNOWN) {
                        HlsSupport.SUPPORTED -> R.string.setup_prefer_hls_description_supported
                        HlsSupport.UNSUPPORTED -> R.string.setup_prefer_hls_description_unsupported
                        HlsSupport.UNKNOWN -> R.string.setup_prefer_hls_description
                    },
                ),
                switchKeys,
            ),
        )
    }

    // Which catalogs the source syncs.
    if (showContentToggles) {
        // Three rows follow, one per catalog.
        StageSettingsHeading(stringResource(R.string.setup_what_to_sync), count = 3)
        // Pairs each row's current choice with the setter for its own state, so one loop can draw
        // all three rows.
        data class SyncRow(
            val icon: OwnTVIcon,
            val title: String,
            val subtitle: String,
            val detail: String,
            val choice: SyncScopeChoice,
            val setChoice: (SyncScopeChoice) -> Unit,
        )
        // Editing uses a separate text that describes the on/off choice.
        val syncChoiceMeaning = stringResource(
            when {
                editing -> R.string.setup_sync_off_editing
                else -> R.string.setup_sync_choices
            },
        )
        // Rows are drawn in the order Live TV, Movies, Series. Each row writes only its own scope.
        listOf(
            SyncRow(
                icon = OwnTVIcon.LIVE_TV,
                title = stringResource(R.string.setup_live_tv),
                subtitle = stringResource(R.string.setup_channels_categories),
                detail = syncChoiceMeaning,
                choice = syncLiveDelegate.value,
                setChoice = { syncLiveDelegate.value = it },
            ),
            SyncRow(
                icon = OwnTVIcon.MOVIES,
                title = stringResource(R.string.setup_movies),
                subtitle = stringResource(R.string.setup_vod_movie_catalog),
                detail = syncChoiceMeaning,
                choice = syncMoviesDelegate.value,
                setChoice = { syncMoviesDelegate.value = it },
            ),
            SyncRow(
                icon = OwnTVIcon.SERIES,
                title = stringResource(R.string.setup_series),
                subtitle = stringResource(R.string.setup_tv_series_catalog),
                detail = syncChoiceMeaning,
                choice = syncSeriesDelegate.value,
                setChoice = { syncSeriesDelegate.value = it },
            ),
        ).forEach { row ->
            SyncScopeStageRow(
                icon = row.icon,
                title = row.title,
                subtitle = row.subtitle,
                choice = row.choice,
                editing = editing,
                help = sourceHelp(submitHint, submitButton, row.title, row.detail, changeKeys),
                keepSearchFocus = toSubmit,
                onChoice = row.setChoice,
            )
        }
    }

    // Hide-new-categories toggle, only when adding a source and the profile id is valid.
    if (!editing && hideNewCatsProfileDelegate.value >= 0L) {
        // hideNewCatsDelegate is a read-only State, so this switch cannot flip it directly. The
        // click goes through HideNewCatsBlock with the settings repository and profile id, and
        // the switch shows whatever value that state then reports.
        StageSettingRow(
            icon = OwnTVIcon.EYE_OFF,
            title = stringResource(R.string.setup_hide_new_categories),
            line = stringResource(R.string.setup_hide_new_categories_description),
            value = SettingValue.Switch(hideNewCatsDelegate.value),
            onClick = HideNewCatsBlock(scope, settings, hideNewCatsProfileDelegate, hideNewCatsDelegate),
            modifier = toSubmit,
            help = sourceHelp(
                submitHint, submitButton,
                stringResource(R.string.setup_hide_new_categories),
                stringResource(R.string.setup_hide_new_categories_description),
                switchKeys,
            ),
        )
    }
}

// Helpers of the add-source screen: stepping through source kinds, starting the source and HLS
// connection tests, applying the auto-refresh choice, building the refresh labels, and drawing
// the manual days dialog and the sync scope row.

/** Moves to the next source kind, wrapping around; the kind stays fixed while editing. */
private class CycleSourceKindBlock(
    private val editing: Boolean,
    private val kinds: List<SourceKind>,
    private val kindState: MutableState<SourceKind>,
) : Function0<Unit> {
    /**
     * Steps forward and wraps: with three kinds, index 2 moves to (2 + 1) % 3 = 0. A kind missing
     * from the list has index -1, so the first kind is chosen.
     */
    override fun invoke() {
        if (!editing) {
            // indexOf returns -1 for a kind missing from the list.
            val i = kinds.indexOf(readSourceKind(kindState))
            writeSourceKind(kindState, kinds[(i + 1) % kinds.size])
        }
    }
}

/** Moves the source kind by the given step, clamped to the ends of the list. */
private class StepSourceKindByBlock(
    private val kinds: List<SourceKind>,
    private val kindState: MutableState<SourceKind>,
) : Function1<Int, Unit> {
    /**
     * Adds the step and clamps it: at index 0 a step of -1 stays at 0, and at the last index +1
     * stays there. There is no wrapping, unlike a click.
     */
    override fun invoke(step: Int) {
        val i = kinds.indexOf(readSourceKind(kindState))
        writeSourceKind(kindState, kinds[(i + step).coerceIn(0, kinds.lastIndex)])
    }
}

/** Starts the source test when none is shown yet and the source can be tested. */
private class StartSourceTestIfIdleBlock(
    private val canTest: Boolean,
    private val sourceTest: MutableState<SourceTestUi?>,
    private val scope: CoroutineScope,
    private val initial: SourceEntity?,
    private val userAgent: MutableState<String>,
    private val referer: MutableState<String>,
    private val kind: MutableState<SourceKind>,
    private val name: MutableState<String>,
    private val server: MutableState<String>,
    private val username: MutableState<String>,
    private val password: MutableState<String>,
    private val m3uUrl: MutableState<String>,
    private val portalUrl: MutableState<String>,
    private val mac: MutableState<String>,
    private val stalkerSerialNumber: MutableState<String>,
    private val stalkerDeviceId: MutableState<String>,
    private val stalkerDeviceId2: MutableState<String>,
    private val stalkerSignature: MutableState<String>,
    private val sourceTester: SourceTester,
) : Function0<Unit> {
    /**
     * canTest is the value captured when the form last composed. A test starts only while no
     * dialog is showing.
     */
    override fun invoke() {
        if (readSourceTest(sourceTest) == null && canTest) {
            runSourceTest(
                scope = scope,
                initial = initial,
                userAgent = userAgent,
                referer = referer,
                kind = kind,
                name = name,
                server = server,
                username = username,
                password = password,
                m3uUrl = m3uUrl,
                portalUrl = portalUrl,
                mac = mac,
                stalkerSerialNumber = stalkerSerialNumber,
                stalkerDeviceId = stalkerDeviceId,
                stalkerDeviceId2 = stalkerDeviceId2,
                stalkerSignature = stalkerSignature,
                sourceTest = sourceTest,
                sourceTester = sourceTester,
            )
        }
    }
}

/** Starts the HLS test when none is running and server, username and password are filled in. */
private class StartHlsTestIfReadyBlock(
    private val hlsTest: MutableState<HlsTestUi>,
    private val server: MutableState<String>,
    private val username: MutableState<String>,
    private val password: MutableState<String>,
    private val scope: CoroutineScope,
    private val initial: SourceEntity?,
    private val channelDao: ChannelDao,
    private val xtreamClient: XtreamClient,
    private val sourceDao: SourceDao,
    private val name: MutableState<String>,
    private val userAgent: MutableState<String>,
    private val testedSupport: MutableState<HlsSupport?>,
) : Function0<Unit> {
    /**
     * Repeats the field check of the HLS button, so a click during a running probe or with a blank
     * credential does nothing.
     */
    override fun invoke() {
        val canHlsTest = readHlsTest(hlsTest) !is HlsTestUi.Testing && readServer(server).isNotBlank() && readUsername(username).isNotBlank() && readPassword(password).isNotBlank()
        if (canHlsTest) {
            runHlsTest(scope, hlsTest, initial, channelDao, xtreamClient, sourceDao, name, server, username, password, userAgent, testedSupport)
        }
    }
}

/** Saves the hide-new-categories choice in the background. */
private class HideNewCatsBlock(
    private val scope: CoroutineScope,
    private val settings: SettingsRepository,
    private val hideNewCatsProfile: MutableState<Long>,
    private val hideNewCats: State<Boolean>,
) : Function0<Unit> {
    /**
     * The save runs in the screen's scope, and the switch updates once the settings flow reports
     * the new value.
     */
    override fun invoke() {
        scope.launch {
            HideNewCategoriesSaver(settings, hideNewCatsProfile, hideNewCats)()
        }
    }
}

/** Applies a picked auto-refresh mode; "manual" asks for the number of days first. */
private fun BoxScope.selectAutoRefreshMode(
    showAutoRefreshPicker: MutableState<Boolean>,
    showManualDaysPicker: MutableState<Boolean>,
    autoRefresh: MutableState<PlaylistRefresh>,
    value: String,
) {
    // valueOf throws for an unknown name, and that case falls back to OFF.
    val mode = runCatching { 
        PlaylistAutoRefresh.valueOf(
            value
        )
     }.getOrDefault(PlaylistAutoRefresh.OFF)
    // The picker always closes. MANUAL leaves autoRefresh unchanged until the days dialog is
    // confirmed, so dismissing that dialog keeps the previous setting.
    showAutoRefreshPicker.value = false
    // Any other mode keeps the stored manualDays, so choosing MANUAL again later opens at the
    // earlier count.
    if (mode == PlaylistAutoRefresh.MANUAL) showManualDaysPicker.value = true
    else writeAutoRefresh(autoRefresh, PlaylistRefresh(mode, readAutoRefresh(autoRefresh).manualDays))
}

/**
 * One label per mode. The when covers every enum value, so a new mode has to be added here.
 */
@Composable
private fun refreshModeLabel(mode: PlaylistAutoRefresh): String = stringResource(
    when (mode) {
        PlaylistAutoRefresh.OFF -> R.string.settings_sources_refresh_off
        PlaylistAutoRefresh.STARTUP -> R.string.settings_sources_refresh_startup
        PlaylistAutoRefresh.HOURS_6 -> R.string.settings_sources_refresh_6h
        PlaylistAutoRefresh.HOURS_12 -> R.string.settings_sources_refresh_12h
        PlaylistAutoRefresh.MANUAL -> R.string.settings_sources_refresh_manual
    }
)

/** Human-readable label for a playlist auto-refresh setting. */
@Composable
fun playlistAutoRefreshLabel(refresh: PlaylistRefresh): String =
    if (refresh.mode == PlaylistAutoRefresh.MANUAL) {
        // The day count selects the plural form and also fills the number into the text, for
        // example 3 gives the "3 days" form.
        pluralStringResource(
            R.plurals.settings_sources_refresh_days,
            refresh.manualDays,
            refresh.manualDays,
        )
    } else {
        // Every mode other than MANUAL uses its fixed label.
        refreshModeLabel(refresh.mode)
    }

/** Asks for the number of days between refreshes in manual mode (1 to 99). */
@Composable
private fun ManualDaysDialog(
    initialDays: Int,
    onConfirm: (Int) -> Unit,
    onDismiss: () -> Unit,
) {
    // The stepper allows 1 to 99 days, and each value is labelled with the same plural text as the
    // settings label.
    DayStepperDialog(
        title = stringResource(
            R.string.settings_sources_refresh_days_title
        ),
        hint = stringResource(R.string.settings_sources_refresh_days_hint),
        initialDays = initialDays,
        minDays = 1,
        maxDays = 99,
        label = {
            pluralStringResource(
                R.plurals.settings_sources_refresh_days,
                it,
                it,
            )
        },
        onConfirm = onConfirm,
        onDismiss = onDismiss,
    )
}

/**
 * Segmented row choosing when a sync scope runs: now, later or off. While editing
 * only on/off are offered.
 */
@Composable
private fun SyncScopeStageRow(
    icon: OwnTVIcon,
    title: String,
    subtitle: String,
    choice: SyncScopeChoice,
    editing: Boolean,
    help: SettingHelp,
    keepSearchFocus: Modifier,
    onChoice: (SyncScopeChoice) -> Unit,
) {
    // While editing, Later is not offered, so only Now, shown as "on", and Off appear.
    val options = if (editing) {
        listOf(SyncScopeChoice.Now, SyncScopeChoice.Off)
    } else {
        listOf(SyncScopeChoice.Now, SyncScopeChoice.Later, SyncScopeChoice.Off)
    }
    // Now is labelled "on" while editing and "now" while adding.
    val labels = options.map {
        when (it) {
            SyncScopeChoice.Now -> stringResource(
                if (editing) R.string.setup_on
                else R.string.setup_now
            )
            SyncScopeChoice.Later -> stringResource(
                R.string.setup_later
            )
            SyncScopeChoice.Off -> stringResource(R.string.setup_off)
        }
    }
    // A choice missing from the options, such as Later while editing, has index -1 and is shown as
    // the first option.
    val i = options.indexOf(choice).coerceAtLeast(0)
    // A click moves to the next option and wraps: with two options, index 1 goes back to 0. Left
    // and right clamp at the ends instead of wrapping.
    StageSettingRow(
        icon = icon,
        title = title,
        line = subtitle,
        value = SettingValue.Segmented(options = labels, selected = i),
        onClick = { onChoice(options[(i + 1) % options.size]) },
        help = help,
        onAdjust = { step -> onChoice(options[(i + step).coerceIn(0, options.lastIndex)]) },
        modifier = keepSearchFocus,
    )
}
