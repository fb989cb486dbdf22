package tv.own.owntv.features.setup

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.Job
import tv.own.owntv.core.database.entity.SourceEntity
import tv.own.owntv.core.model.HlsSupport
import tv.own.owntv.core.model.SourceType
import tv.own.owntv.core.settings.PlaylistRefresh
import tv.own.owntv.core.sync.SyncScopeChoice
import tv.own.owntv.features.settings.SourceTestUi

// Read and write accessors for the screen's remembered form state.

private fun readKind(kindState: MutableState<SourceKind>): SourceKind = kindState.value
/**
 * Each writer replaces the whole state value. Composables reading that state recompose after the
 * write.
 */
internal fun writeKind(kindState: MutableState<SourceKind>, kind: SourceKind) { kindState.value = kind }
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
/**
 * Live, movie and series scopes are stored separately, so each content type can sync with a
 * different scope.
 */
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
 * The profile is a Long held apart from the hide flag, so the two can change independently.
 */
internal fun readHideNewCatsProfile(hideNewCatsProfileState: MutableState<Long>): Long = hideNewCatsProfileState.value
private fun writeHideNewCatsProfile(hideNewCatsProfileState: MutableState<Long>, l: Long) { hideNewCatsProfileState.value = l }
/**
 * This takes a read-only State, so it has no matching writer. Its value can only change where that
 * State is produced.
 */
internal fun readHideNewCats(hideNewCatsState: State<Boolean>): Boolean = hideNewCatsState.value
private fun readHlsTest(hlsTestState: MutableState<HlsTestUi>): HlsTestUi = hlsTestState.value
private fun writeHlsTest(hlsTestState: MutableState<HlsTestUi>, ui: HlsTestUi) { hlsTestState.value = ui }
private fun readTestedSupport(testedSupportState: MutableState<HlsSupport>): HlsSupport = testedSupportState.value
private fun writeTestedSupport(testedSupportState: MutableState<HlsSupport>, support: HlsSupport) { testedSupportState.value = support }
private fun readSourceTest(sourceTestState: MutableState<SourceTestUi>): SourceTestUi = sourceTestState.value
private fun writeSourceTest(sourceTestState: MutableState<SourceTestUi>, ui: SourceTestUi) { sourceTestState.value = ui }
private fun readConfirmMeasure(confirmMeasureState: MutableState<Boolean>): Boolean = confirmMeasureState.value
private fun writeConfirmMeasure(confirmMeasureState: MutableState<Boolean>, z: Boolean) { confirmMeasureState.value = z }
/** The measure job currently running, if any. */
private fun readMeasureJob(measureJobState: MutableState<Job>): Job = measureJobState.value
/**
 * Storing a job here replaces the previous reference. Only the latest job stays reachable through
 * this state.
 */
private fun writeMeasureJob(measureJobState: MutableState<Job>, job: Job) { measureJobState.value = job }

/**
 * Trims and maps a blank result to null, so whitespace-only input is stored as absent rather than
 * as an empty string. For example "  " gives null and " Mozilla/5.0 " gives "Mozilla/5.0".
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
    // The user agent and referer are read once and passed to every kind, so these two headers
    // behave the same for Xtream, M3U and Stalker sources.
    val ua = formSourceOpt(readUserAgent(userAgentState))
    val ref = formSourceOpt(readReferer(refererState))
    // Used as an expression without an else branch, this when must cover every SourceKind. A new
    // kind will not compile until it gets a branch here.
    return when (readKind(kindState)) {
        // An edited source keeps the initial id, and a new one gets 0L. Server and username are
        // trimmed, but the password and name are stored exactly as typed, so spaces in a password
        // are kept.
        SourceKind.XTREAM -> SourceEntity(
            id = initial?.id ?: 0L,
            name = readName(nameState),
            type = SourceType.XTREAM,
            server = readServer(serverState).trim(),
            username = readUsername(usernameState).trim(),
            password = readPassword(passwordState),
            userAgent = ua,
            referer = ref,
        )
        // The playlist URL is stored in the server field. No credentials are passed, so those
        // fields keep SourceEntity's defaults.
        SourceKind.M3U -> SourceEntity(
            id = initial?.id ?: 0L,
            name = readName(nameState),
            type = SourceType.M3U,
            server = readM3uUrl(m3uUrlState).trim(),
            userAgent = ua,
            referer = ref,
        )
        // The portal URL goes in the server field. The MAC is trimmed but stays an empty string
        // when blank, while the four optional device fields become null when blank.
        SourceKind.STALKER -> SourceEntity(
            id = initial?.id ?: 0L,
            name = readName(nameState),
            type = SourceType.STALKER,
            server = readPortalUrl(portalUrlState).trim(),
            macAddress = readMac(macState).trim(),
            stalkerSerialNumber = formSourceOpt(readStalkerSerialNumber(stalkerSerialNumberState)),
            stalkerDeviceId = formSourceOpt(readStalkerDeviceId(stalkerDeviceIdState)),
            stalkerDeviceId2 = formSourceOpt(readStalkerDeviceId2(stalkerDeviceId2State)),
            stalkerSignature = formSourceOpt(readStalkerSignature(stalkerSignatureState)),
            userAgent = ua,
            referer = ref,
        )
    }
}
