/*
 * Copies each companion payload arriving on a nullable flow into the Compose states behind the
 * source form, then hands focus to the import action. The caller collects the flow with this
 * object. For each payload, emit writes the common fields, picks M3U, Stalker or Xtream from the
 * payload type, fills that kind's fields and sets the kind. It then calls the consumption
 * callback.
 */
package tv.own.owntv.features.setup

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector

import tv.own.owntv.core.companion.CompanionPayload
import tv.own.owntv.core.model.SourceType
import tv.own.owntv.core.settings.PlaylistRefresh
import tv.own.owntv.core.sync.SyncScopeChoice

// Fills the add-source form from a payload sent by the companion app, unless
// an existing source is being edited.
internal class RemotePayloadCollector(
    private val editing: Boolean,
    private val onRemotePayloadConsumed: () -> Unit,
    private val scope: CoroutineScope,
    private val nameDelegate: MutableState<String>,
    private val userAgentDelegate: MutableState<String>,
    private val epgUrlDelegate: MutableState<String>,
    private val isDefaultDelegate: MutableState<Boolean>,
    private val autoRefreshDelegate: MutableState<PlaylistRefresh>,
    private val hasRemoteStalkerScopesDelegate: MutableState<Boolean>,
    private val m3uUrlDelegate: MutableState<String>,
    private val kindDelegate: MutableState<SourceKind>,
    private val portalUrlDelegate: MutableState<String>,
    private val macDelegate: MutableState<String>,
    private val stalkerSerialNumberDelegate: MutableState<String>,
    private val stalkerDeviceIdDelegate: MutableState<String>,
    private val stalkerDeviceId2Delegate: MutableState<String>,
    private val stalkerSignatureDelegate: MutableState<String>,
    private val syncLiveDelegate: MutableState<SyncScopeChoice>,
    private val syncMoviesDelegate: MutableState<SyncScopeChoice>,
    private val syncSeriesDelegate: MutableState<SyncScopeChoice>,
    private val serverDelegate: MutableState<String>,
    private val usernameDelegate: MutableState<String>,
    private val passwordDelegate: MutableState<String>,
    private val startImportFocus: FocusRequester,
) : FlowCollector<CompanionPayload?> {
    /**
     * Runs once per flow value in the collecting coroutine, so the next value is not handled until
     * this returns, including the focus wait.
     */
    override suspend fun emit(value: CompanionPayload?) {
        // Null means nothing is pending, so no state changes and focus stays put.
        val payload = value ?: return
        // While editing, the payload is ignored and the callback is skipped, so it is not marked
        // consumed.
        if (!editing) {
            nameDelegate.value = payload.name
            userAgentDelegate.value = payload.userAgent
            epgUrlDelegate.value = payload.epgUrl
            isDefaultDelegate.value = payload.isDefault
            // The payload carries the refresh setting as text, and PlaylistRefresh.parse converts
            // it to the form's type.
            autoRefreshDelegate.value = PlaylistRefresh.parse(payload.autoRefresh)
            when (payload.type) {
                SourceType.M3U -> {
                    // M3U reuses payload.server as the playlist URL and leaves the three sync
                    // scope choices at their previous values.
                    hasRemoteStalkerScopesDelegate.value = false
                    m3uUrlDelegate.value = payload.server
                    kindDelegate.value = SourceKind.M3U
                }
                SourceType.STALKER -> {
                    portalUrlDelegate.value = payload.portalUrl
                    macDelegate.value = payload.mac
                    stalkerSerialNumberDelegate.value = payload.serialNumber
                    stalkerDeviceIdDelegate.value = payload.deviceId
                    stalkerDeviceId2Delegate.value = payload.deviceId2
                    stalkerSignatureDelegate.value = payload.signature
                    syncLiveDelegate.value = payload.syncLive
                    syncMoviesDelegate.value = payload.syncMovies
                    syncSeriesDelegate.value = payload.syncSeries
                    // Only this branch sets the flag true; the M3U and Xtream branches reset it to
                    // false.
                    hasRemoteStalkerScopesDelegate.value = true
                    kindDelegate.value = SourceKind.STALKER
                }
                else -> {
                    // Any type other than M3U or STALKER is treated as Xtream, using server, user
                    // and pass.
                    serverDelegate.value = payload.server
                    usernameDelegate.value = payload.user
                    passwordDelegate.value = payload.pass
                    syncLiveDelegate.value = payload.syncLive
                    syncMoviesDelegate.value = payload.syncMovies
                    syncSeriesDelegate.value = payload.syncSeries
                    hasRemoteStalkerScopesDelegate.value = false
                    kindDelegate.value = SourceKind.XTREAM
                }
            }
            // Called before the focus wait, so consumption is signalled even if focusing fails.
            onRemotePayloadConsumed()
            // Wait briefly, then move focus to the import action; failures are ignored.
            runCatching {
                delay(150L)
                // requestFocus throws if the requester is not yet attached to a composed node;
                // runCatching absorbs that and leaves focus unchanged.
                startImportFocus.requestFocus()
            }
        }
    }

}
