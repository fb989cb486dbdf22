package tv.own.owntv.features.setup

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.text.input.KeyboardType
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import tv.own.owntv.core.database.dao.ChannelDao
import tv.own.owntv.core.database.dao.SourceDao
import tv.own.owntv.core.database.entity.SourceEntity
import tv.own.owntv.core.model.HlsSupport
import tv.own.owntv.core.model.SourceType
import tv.own.owntv.core.parser.HlsProbe
import tv.own.owntv.core.parser.XtreamClient
import tv.own.owntv.features.settings.SettingHelp
import tv.own.owntv.features.settings.StageAction
import tv.own.owntv.features.settings.StageActionColumn
import tv.own.owntv.features.settings.StageFieldRow
import tv.own.owntv.ui.components.OwnTVIcon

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
    testedSupport: MutableState<HlsSupport>,
) {
    // Probes the credentials currently in the form, not the saved ones.
    hlsTest.value = HlsTestUi.Testing
    scope.launch {
        // A new source has no id yet and is probed with 0.
        val id = existing?.id ?: 0L
        val sourceToProbe = SourceEntity(
            id = id,
            name = name.value,
            type = SourceType.XTREAM,
            url = server.value.trim(),
            username = username.value.trim(),
            password = password.value,
            userAgent = userAgent.value.trim().ifBlank { null },
        )
        // A saved source whose credentials are unchanged reuses a stream id it
        // already imported.
        val editingExistingSourceSameCredentials = existing != null &&
            existing.type == SourceType.XTREAM &&
            existing.url.trim() == sourceToProbe.url &&
            existing.username?.trim() == sourceToProbe.username &&
            existing.password == sourceToProbe.password
        val result = try {
            // The cached stream id is looked up only for a saved source (id above 0) whose
            // credentials match the form. A new source or changed credentials probe without a
            // hint.
            val cachedRemoteId = if (!editingExistingSourceSameCredentials || sourceToProbe.id <= 0) {
                null
            } else {
                channelDao.anyRemoteId(sourceToProbe.id)
            }
            xtreamClient.testHlsSupport(sourceToProbe, cachedRemoteId)
        } catch (probeFailure: CancellationException) {
            // Rethrown so that cancelling the scope ends the coroutine rather than being shown as
            // a failed test. On the JVM, the coroutines CancellationException is this same class.
            throw probeFailure
        } catch (probeFailure: Exception) {
            // Falls back to the exception's class name, so the failure text is never null.
            hlsTest.value = HlsTestUi.Failed(probeFailure.message ?: probeFailure.javaClass.simpleName)
            return@launch
        }
        // The full result is published before the support value is derived.
        hlsTest.value = HlsTestUi.Complete(result)
        // Served and NotServed are conclusive. Any other probe outcome maps to null, so the
        // declared value decides.
        val probeResult = when (result.probe) {
            HlsProbe.Served -> HlsSupport.SUPPORTED
            is HlsProbe.NotServed -> HlsSupport.UNSUPPORTED
            else -> null
        }
        // Precedence is the probe result, then the server's declared value, then UNKNOWN. So a
        // server that declares support but whose probe is NotServed ends up UNSUPPORTED.
        val serverValue = probeResult
            ?: result.declared?.let { HlsSupport.of(it) }
            ?: HlsSupport.UNKNOWN
        testedSupport.value = serverValue
        // Only a conclusive probe is written back, and only to a saved source with unchanged
        // credentials. A value taken from the server's declaration, or UNKNOWN, updates the form
        // but is never stored.
        if (probeResult != null && editingExistingSourceSameCredentials && sourceToProbe.id > 0) {
            // Only a conclusive probe result is stored on the saved source.
            sourceDao.updateHlsSupport(sourceToProbe.id, probeResult)
        }
    }
}

private fun startImport(
    onStartXtream: (
        name: String,
        server: String,
        username: String,
        password: String,
        userAgent: String,
        referer: String,
        epgUrl: String,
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
        userAgent: String,
        referer: String,
        epgUrl: String,
        autoRefresh: PlaylistRefresh,
        setAsDefault: Boolean,
    ) -> Unit,
    onStartStalker: (
        (
            name: String,
            portalUrl: String,
            mac: String,
            serialNumber: String,
            deviceId: String,
            deviceId2: String,
            signature: String,
            userAgent: String,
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
    // Form values are passed as typed, without the trimming that the HLS test applies. M3U uses
    // m3uUrl instead of server.
    when (sourceKind.value) {
        SourceKind.XTREAM ->
            onStartXtream(
                name.value,
                server.value,
                username.value,
                password.value,
                userAgent.value,
                referer.value,
                epgUrl.value,
                autoRefresh.value,
                syncLive.value,
                syncMovies.value,
                syncSeries.value,
                setAsDefault.value,
                preferHls.value,
            )
        SourceKind.M3U ->
            onStartM3u(
                name.value,
                m3uUrl.value,
                userAgent.value,
                referer.value,
                epgUrl.value,
                autoRefresh.value,
                setAsDefault.value,
            )
        // With no Stalker callback, starting a Stalker import does nothing.
        SourceKind.STALKER -> onStartStalker?.invoke(
            name.value,
            portalUrl.value,
            stalkerMac.value,
            stalkerSerialNumber.value,
            stalkerDeviceId.value,
            stalkerDeviceId2.value,
            stalkerSignature.value,
            userAgent.value,
            referer.value,
            autoRefresh.value,
            setAsDefault.value,
            syncLive.value,
            syncMovies.value,
            syncSeries.value,
        )
    }
}

@Composable
private fun startImportButton(
    showButton: Boolean,
    submitTitle: String,
    requestSubmit: () -> Unit,
    startImportFocus: FocusRequester,
) {
    // When hidden, nothing is drawn.
    if (!showButton) return
    StageActionColumn(
        listOf(
            StageAction(
                icon = OwnTVIcon.DOWNLOADS,
                title = submitTitle,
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
    title: String,
    description: String,
    baseKeys: List<Pair<String, String>>,
    submitHint: Pair<String, String>?,
    startImportFooter: @Composable () -> Unit,
): SettingHelp {
    val keys = if (submitHint != null) {
        // With baseKeys [A, B, C] and hint H this gives [A, B, H, C]. If a hint is given, baseKeys
        // must not be empty, or last() throws NoSuchElementException.
        baseKeys.dropLast(1) + submitHint + baseKeys.last()
    } else {
        baseKeys
    }
    return SettingHelp(
        title = title,
        body = description,
        keys = keys,
        startImportFooter = startImportFooter,
    )
}

@Composable
private fun sourceField(
    modifier: Modifier,
    parent: String,
    submitHint: Pair<String, String>?,
    startImportFooter: @Composable () -> Unit,
    title: String,
    description: String,
    value: String,
    onValue: (String) -> Unit,
    placeholder: String = "",
    secret: Boolean = false,
    keyboardType: KeyboardType = KeyboardType.Text,
    testHonesty: String? = null,
    modifierToApply: Modifier = Modifier,
) {
    StageFieldRow(
        icon = OwnTVIcon.PENCIL,
        label = title,
        value = value,
        onValueChange = onValue,
        help = SettingHelp(
            title = title,
            body = listOfNotNull(testHonesty, description).joinToString(" "),
            startImportFooter = startImportFooter,
        ),
        modifier = modifierToApply.then(modifier),
        placeholder = placeholder,
        secret = secret,
        keyboardType = keyboardType,
        parent = parent,
        submitHint = submitHint,
    )
}
