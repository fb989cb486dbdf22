/*
 * The playlists page is one composable that swaps its whole content on a few local flags, checked
 * in order: while an import started from the form is not Idle its progress step replaces
 * everything, then the phone-pairing screen, the add-source chooser and the add-source form, and
 * only with none set does the list show. The settings model supplies playlists, expiries, the
 * default id, the ids being deleted and the start choice. The setup model holds the form's editing
 * target and import state, so the list and the form share it. After an import finishes, the new
 * playlist's id waits in pendingEpg until that playlist appears in the list, and the guide
 * question is then raised. Popups for actions, deletion and the start picker draw over the list.
 */
package tv.own.owntv.features.settings

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import org.koin.compose.koinInject
import org.koin.compose.viewmodel.koinViewModel
import tv.own.owntv.R
import tv.own.owntv.core.content.SearchReader
import tv.own.owntv.core.database.entity.ChannelEntity
import tv.own.owntv.core.database.entity.SourceEntity
import tv.own.owntv.core.settings.PlaylistRefresh
import tv.own.owntv.core.settings.StartupMode
import tv.own.owntv.core.setup.SourceImporter.ImportState
import tv.own.owntv.core.sync.work.CatalogSyncScheduler
import tv.own.owntv.features.setup.AddSourceChooserScreen
import tv.own.owntv.features.setup.AddSourceScreen
import tv.own.owntv.features.setup.ImportProgressStep
import tv.own.owntv.features.setup.RemoteSetupScreen
import tv.own.owntv.features.setup.SetupViewModel
import tv.own.owntv.features.shell.components.startupChannelItem
import tv.own.owntv.ui.components.OwnTVIcon
import tv.own.owntv.ui.stage.StagePopup
import tv.own.owntv.ui.stage.StagePopupOption
import tv.own.owntv.ui.stage.StageSearchField
import tv.own.owntv.ui.stage.StageSurface
import tv.own.owntv.ui.theme.mpx

/**
 * The playlists page: the active profile's playlists with their type, account expiry and which is
 * the default. OK opens a playlist's actions: make it the default, download it again, delete it
 * (after a confirmation; it stays greyed out while it is being deleted), or edit it in the add-source
 * form, which also adds a new playlist, typed in or sent from a phone; the form's import shows its
 * progress here, then asks whether to sync the playlist's guide now. The profile's start (Home, the
 * last channel or a chosen channel) is picked here too.
 */
@Composable
fun ManageSourcesScreen(onBack: () -> Unit, modifier: Modifier = Modifier) {
    val vm: SettingsViewModel = koinViewModel()
    val sources by vm.sources.collectAsStateWithLifecycle()
    val expiries by vm.expiries.collectAsStateWithLifecycle()
    val defaultId by vm.defaultSourceId.collectAsStateWithLifecycle()
    val deleting by vm.deletingSourceIds.collectAsStateWithLifecycle()
    // The playlist whose actions popup or delete confirmation is open; null means the popup is
    // closed.
    var actionsFor by remember { mutableStateOf<SourceEntity?>(null) }
    var deleteAsked by remember { mutableStateOf<SourceEntity?>(null) }
    val about = stringResource(R.string.settings_help_playlists)
    val setup: SetupViewModel = koinViewModel()
    val scheduler: CatalogSyncScheduler = koinInject()
    val importState by setup.state.collectAsStateWithLifecycle()
    val importProgress by setup.progress.collectAsStateWithLifecycle()
    // Screen flags: each callback below clears one flag as it sets the next, so normally only one
    // of form, choosing and fromPhone is true at a time.
    var form by remember { mutableStateOf(false) }
    var choosing by remember { mutableStateOf(false) }
    var fromPhone by remember { mutableStateOf(false) }
    var pickingStart by remember { mutableStateOf(false) }
    // -1L means no imported playlist is waiting for the guide question; otherwise it holds the id
    // handed back by setup.finish.
    var pendingEpg by remember { mutableStateOf(-1L) }
    val epgSync by vm.epgSync.collectAsStateWithLifecycle()
    val startupMode by vm.startupMode.collectAsStateWithLifecycle()
    val startupChannel by vm.startupChannel.collectAsStateWithLifecycle()

    // Progress wins over the form for as long as the import state is not Idle; reset returns it to
    // Idle, and because form stays true the form shows again for a retry, while finish and
    // continuing in the background clear form.
    if (form && importState != ImportState.Idle) {
        ImportProgressStep(
            importState, importProgress, null,
            onFinished = { setup.finish(false) { form = false; pendingEpg = it } },
            onManage = setup::reset,
            onTryAgain = setup::reset,
            onCancel = setup::cancelImport,
            onContinueInBackground = { setup.continueInBackground { form = false } },
            modifier = modifier,
        )
        return
    }
    // A payload received from the phone goes to the setup model first and then opens the form,
    // which picks it up through remotePayload; backing out returns to the chooser rather than the
    // list.
    if (fromPhone) {
        val companion by setup.companionState.collectAsStateWithLifecycle()
        RemoteSetupScreen(
            companion, setup.companionPayloads, setup::startCompanion, setup::stopCompanion,
            { payload -> setup.onPayloadReceived(payload); fromPhone = false; form = true },
            { fromPhone = false; choosing = true }, modifier,
        )
        return
    }
    if (choosing) {
        // The callbacks are, in order, from the phone, typed in, and back; each clears choosing
        // first.
        AddSourceChooserScreen({ choosing = false; fromPhone = true }, { choosing = false; form = true }, { choosing = false }, modifier)
        return
    }
    if (form) {
        // Null for a new playlist, because the Add row clears it, or the playlist picked through
        // Edit; its auto-refresh comes from the scheduler, and a new one starts at OFF.
        val editing = setup.editing
        AddSourceScreen(
            onStartXtream = setup::startXtream,
            onStartM3u = setup::startM3u,
            remotePayload = setup.remotePayload,
            onRemotePayloadConsumed = setup::consumeRemotePayload,
            onBack = { form = false },
            modifier = modifier,
            initial = editing,
            initialAutoRefresh = editing?.let { scheduler.refreshOf(it.id) } ?: PlaylistRefresh.OFF,
            initialIsDefault = editing?.id == defaultId,
            onStartStalker = setup::startStalker,
        )
        return
    }

    StageFullPage(
        breadcrumb = listOf(stringResource(R.string.settings_group_sources)),
        title = stringResource(R.string.settings_playlists),
        subtitle = about,
        onBack = onBack,
        modifier = modifier,
    ) {
        StageSettingRow(
            icon = OwnTVIcon.ADD,
            title = stringResource(R.string.setup_add_source),
            onClick = { setup.editing = null; choosing = true },
            help = SettingHelp(stringResource(R.string.setup_add_source), about),
        )
        val whenOpens = stringResource(R.string.settings_line_when_app_opens)
        StageSettingRow(
            icon = OwnTVIcon.PLAY,
            title = whenOpens,
            value = SettingValue.Choice(when (startupMode) {
                StartupMode.HOME -> stringResource(R.string.common_nav_home)
                StartupMode.LAST_CHANNEL -> stringResource(R.string.settings_startup_last_channel)
                // Shows the chosen channel's name, or empty text while startupChannel is null.
                StartupMode.SPECIFIC_CHANNEL -> startupChannel?.name.orEmpty()
            }),
            onClick = { pickingStart = true },
            help = SettingHelp(whenOpens, stringResource(R.string.settings_help_startup)),
        )
        sources.forEach { source ->
            key(source.id) {
                // Only playlists with an entry in expiries get an expiry part in their line.
                val expiry = expiries[source.id]?.let { stringResource(R.string.settings_sources_test_expires, it) }
                // Remembered per source id so recomposition keeps the same flow; the value is null
                // until the first counts arrive.
                val counts by remember(source.id) { vm.contentCounts(source.id) }.collectAsStateWithLifecycle(null)
                // Zero counts are dropped and each count is both the plural quantity and the
                // format argument: 120 channels, 0 movies and 3 series give the channel and series
                // texts joined by a comma, and all zeros give null.
                val held = counts?.let { c ->
                    listOf(R.plurals.content_live_channel_count to c.channels, R.plurals.content_count_movies to c.movies, R.plurals.content_vod_series_count to c.series)
                        .filter { it.second > 0 }.map { (res, n) -> pluralStringResource(res, n, n) }.joinToString(", ").ifEmpty { null }
                }
                StageSettingRow(
                    icon = OwnTVIcon.PLAYLIST,
                    title = source.name,
                    line = listOfNotNull(source.type.name, held, expiry).joinToString(dotSeparator()),
                    value = if (source.id == defaultId) SettingValue.Choice(stringResource(R.string.setup_default_playlist)) else null,
                    onClick = { actionsFor = source },
                    help = SettingHelp(source.name, about),
                    enabled = source.id !in deleting,
                )
            }
        }
    }

    // The picker gets every listed playlist so its channel list covers all of them.
    if (pickingStart) StartupPicker(vm, sources, startupMode) { pickingStart = false }
    actionsFor?.let { source ->
        StagePopup(onDismiss = { actionsFor = null }, title = source.name) {
            StagePopupOption(
                stringResource(R.string.setup_default_playlist),
                onClick = { vm.setDefaultSource(source.id); actionsFor = null },
                chosen = source.id == defaultId,
            )
            StagePopupOption(
                stringResource(R.string.common_edit),
                onClick = { setup.editing = source; form = true; actionsFor = null },
            )
            StagePopupOption(
                stringResource(R.string.settings_refresh_now),
                onClick = { vm.refresh(source); actionsFor = null },
                leading = ComposableSingletonsManageSourcesScreen.refreshPopupIcon,
            )
            StagePopupOption(
                stringResource(R.string.common_delete),
                onClick = { deleteAsked = source; actionsFor = null },
                danger = true,
                leading = ComposableSingletonsManageSourcesScreen.trashPopupIcon,
            )
        }
    }
    deleteAsked?.let { source ->
        ConfirmDialog(
            title = stringResource(R.string.common_delete),
            message = source.name,
            onConfirm = { vm.delete(source); deleteAsked = null },
            onDismiss = { deleteAsked = null },
            confirmTextRes = R.string.common_delete,
        )
    }
    // The guide of a playlist imported here is synced semi-automatically: when the user says so, in
    // the model's scope; a playlist that names no guide is not asked about.
    val pending = sources.firstOrNull { it.id == pendingEpg }
    // Keyed on the id so the check runs once when the imported playlist first shows up in sources,
    // which can be after finish has returned; a playlist with no guide URLs is never asked about.
    LaunchedEffect(pending?.id) {
        if (pending != null && vm.epgRepository.guideUrls(pending).isNotEmpty()) vm._epgSync.value = EpgSyncUi.Ask(pending.name)
    }
    // Sync runs in the model's scope rather than this composition's, and dismissing resets
    // pendingEpg so the effect's key becomes null.
    EpgSyncDialog(
        epgSync,
        onSync = { vm.viewModelScope.launch { syncPendingEpg(pending, vm) } },
        onDismiss = { pendingEpg = -1L; vm._epgSync.value = EpgSyncUi.Hidden },
    )
}

/** Home, the last channel, or one of the profile's channels (found by name) to open the app on. */
@Composable
private fun StartupPicker(vm: SettingsViewModel, sources: List<SourceEntity>, mode: StartupMode, onDismiss: () -> Unit) {
    val search: SearchReader = koinInject()
    val chosen by vm.startupChannel.collectAsStateWithLifecycle()
    var query by remember { mutableStateOf("") }
    // Reruns whenever the playlists or the query change: a blank query lists up to 200 channels
    // from the DAO snapshot, any other text takes up to 200 search hits.
    val channels by produceState(emptyList<ChannelEntity>(), sources, query) {
        val ids = sources.map { it.id }
        value = if (query.isBlank()) vm.channelDao.snapshotAll(ids, 200) else search.channels(query, ids, 200).map { it.channel }
    }
    // Saves the mode and closes the popup in one step.
    fun pick(mode: StartupMode) { vm.setStartupMode(mode); onDismiss() }
    StagePopup(onDismiss = onDismiss, title = stringResource(R.string.settings_line_when_app_opens)) {
        StagePopupOption(stringResource(R.string.common_nav_home), { pick(StartupMode.HOME) }, chosen = mode == StartupMode.HOME)
        StagePopupOption(stringResource(R.string.settings_startup_last_channel), { pick(StartupMode.LAST_CHANNEL) }, chosen = mode == StartupMode.LAST_CHANNEL)
        StageSearchField(query, { query = it }, stringResource(R.string.common_nav_search), Modifier.fillMaxWidth())
        channels.forEach { channel ->
            key(channel.id) {
                // Marks the row only in SPECIFIC_CHANNEL mode, matching the stored start channel
                // by both source id and remote id rather than by row id.
                val on = mode == StartupMode.SPECIFIC_CHANNEL && chosen?.sourceId == channel.sourceId && chosen?.remoteId == channel.remoteId
                // Choosing a channel stores it as the start channel and closes the picker.
                StageSurface({ vm.setSpecificStartupChannel(channel); onDismiss() }, 18.mpx, Modifier.fillMaxWidth().heightIn(min = 62.mpx),
                    contentAlignment = Alignment.CenterStart, content = startupChannelItem(on, channel))
            }
        }
    }
}
