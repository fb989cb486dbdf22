package tv.own.owntv.features.settings

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import tv.own.owntv.R
import tv.own.owntv.core.epg.EpgSource
import tv.own.owntv.core.settings.EpgAutoRefresh
import tv.own.owntv.core.settings.EpgRefresh
import tv.own.owntv.core.sync.work.EpgSyncState
import tv.own.owntv.ui.components.OwnTVIcon
import tv.own.owntv.ui.stage.StageTool

@Composable
fun EpgSourcesScreen(
    vm: EpgSourcesViewModel,
    onBack: () -> Unit,
) {
    // Before the first emission the list is empty, so the empty-state note can show briefly even
    // when sources exist.
    val sources by vm.sources().collectAsStateWithLifecycle(initialValue = emptyList())
    // A source with no entry here is shown with EpgRefresh.OFF.
    val autoRefreshMap by vm.autoRefreshFlow().collectAsStateWithLifecycle(initialValue = emptyMap<Long, EpgRefresh>())
    val deletingIds by vm.deletingIds().collectAsStateWithLifecycle(initialValue = emptySet<Long>())
    val useLogosIds by vm.useLogos.collectAsStateWithLifecycle()
    var editing by remember { mutableStateOf<EpgSource?>(null) }
    var adding by remember { mutableStateOf(false) }
    var confirmDelete by remember { mutableStateOf<EpgSource?>(null) }
    /** Id of the row whose context row is open (null if none), and that row's index. */
    var contextId by remember { mutableStateOf<Long?>(null) }
    var contextIndex by remember { mutableStateOf(0) }
    val addFocus = remember { FocusRequester() }
    val firstRowFocus = remember { FocusRequester() } // the first row, when it isn't the open context row
    val contextFocus = remember { FocusRequester() } // the row whose context row is open
    val actionsFocus = remember { FocusRequester() } // the open context row's actions

    if (adding || editing != null) {
        EpgSourceForm(
            initial = editing,
            initialAutoRefresh = editing?.let { autoRefreshMap[it.id] } ?: EpgRefresh.OFF,
            initialUseLogos = editing?.let { it.id in useLogosIds } ?: false,
            loadPlaylistOptions = { vm.playlistEpgOptions() },
            onSave = { url: String, name: String, ua: String, autoRefresh: EpgRefresh, useLogos: Boolean ->
                // A new source is added; an existing one is updated in place.
                val e = editing
                if (e == null) {
                    vm.add(name, url, ua, autoRefresh, useLogos)
                } else {
                    // An existing source is saved by three separate calls, while a new one gets
                    // all five values in a single add.
                    vm.update(e, name, url, ua)
                    vm.setAutoRefresh(e, autoRefresh)
                    vm.setUseLogos(e, useLogos)
                }
                adding = false
                editing = null
            },
            onCancel = {
                adding = false
                editing = null
            },
        )
        return
    }

    StageFullPage(
        breadcrumb = listOf(stringResource(R.string.settings_group_sources)),
        title = stringResource(R.string.settings_card_epg),
        subtitle = null,
        onBack = onBack,
        actions = {
            StageTool(
                stringResource(R.string.content_epg_add),
                onClick = { adding = true },
                modifier = Modifier.focusRequester(addFocus),
                icon = OwnTVIcon.ADD,
                enabled = true,
            )
        },
    ) {
        if (sources.isEmpty()) {
            StageSettingsNote(stringResource(R.string.settings_epg_sources_empty), null)
        }
        // The sync-state flow is remembered by source id, not index, so reordering the list keeps
        // each row on its own flow instead of re-subscribing.
        sources.forEachIndexed { i, src ->
            val syncState by remember(src.id) { vm.observeSync(src.id) }
                .collectAsStateWithLifecycle(initialValue = EpgSyncState.Idle)
            EpgRow(
                source = src,
                autoRefresh = autoRefreshMap[src.id] ?: EpgRefresh.OFF,
                counts = remember(vm, src) {
                    // Remembered on vm and src so the row gets the same suspend lambda across
                    // recompositions until the source object changes.
                    suspend {
                        vm.counts(src)
                    }
                },
                syncState = syncState,
                deleting = deletingIds.contains(src.id),
                // The row whose context row is open takes contextFocus; otherwise
                // the first row takes firstRowFocus.
                rowFocus = when {
                    // Only index 0 gets firstRowFocus, and only while it isn't the open context
                    // row; other rows get no requester, so firstRowFocus is unattached whenever
                    // the first row is the context row.
                    contextId == null || src.id != contextId -> if (i == 0) firstRowFocus else null
                    else -> contextFocus
                },
                actionsFocus = actionsFocus,
                keepPanel = contextId == src.id,
                onFocused = remember(src, i) { { contextId = src.id; contextIndex = i } },
                onResync = remember(src, i, vm) {
                    {
                        // Records the row as the context row before resyncing, so the context row
                        // stays open on the row the action came from.
                        contextId = src.id
                        contextIndex = i
                        vm.resync(src)
                    }
                },
                onCancelSync = remember(src, i, vm) {
                    {
                        contextId = src.id
                        contextIndex = i
                        vm.cancelSync(src)
                    }
                },
                onEdit = remember(src, i) {
                    {
                        contextId = src.id
                        contextIndex = i
                        editing = src
                    }
                },
                onDelete = remember(src, i) { { contextId = src.id; contextIndex = i; confirmDelete = src } },
            )
        }
    }
    confirmDelete?.let { toDelete ->
        ConfirmDialog(
            stringResource(R.string.settings_epg_sources_delete_title, toDelete.name),
            stringResource(R.string.settings_epg_sources_delete_message),
            {
                vm.delete(toDelete)
                confirmDelete = null
            },
            { confirmDelete = null },
        )
    }
}

@Composable
internal fun epgRefreshLabel(refresh: EpgRefresh): String =
    when (refresh.mode) {
        // manualDays is passed twice: once to pick the plural form, once as the format argument,
        // e.g. 1 selects the singular form and prints 1.
        EpgAutoRefresh.MANUAL -> pluralStringResource(R.plurals.settings_sources_refresh_days, refresh.manualDays, refresh.manualDays)
        else -> epgAutoRefreshLabel(refresh.mode)
    }

@Composable
internal fun epgAutoRefreshLabel(mode: EpgAutoRefresh): String =
    stringResource(
        when (mode) {
            // The when is exhaustive over EpgAutoRefresh, so a new mode won't compile until it
            // gets a label.
            EpgAutoRefresh.OFF -> R.string.settings_sources_refresh_off
            EpgAutoRefresh.STARTUP -> R.string.settings_sources_refresh_startup
            EpgAutoRefresh.HOURS_1 -> R.string.settings_epg_refresh_1h
            EpgAutoRefresh.HOURS_3 -> R.string.settings_epg_refresh_3h
            EpgAutoRefresh.HOURS_6 -> R.string.settings_epg_refresh_6h
            EpgAutoRefresh.HOURS_12 -> R.string.settings_epg_refresh_12h
            EpgAutoRefresh.HOURS_24 -> R.string.settings_epg_refresh_24h
            EpgAutoRefresh.HOURS_48 -> R.string.settings_epg_refresh_48h
            EpgAutoRefresh.MANUAL -> R.string.settings_sources_refresh_manual
        },
    )
