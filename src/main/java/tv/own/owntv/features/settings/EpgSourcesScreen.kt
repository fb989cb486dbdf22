/*
 * Shows the EPG sources settings screen: a list of sources with live sync status and per-row
 * actions, an add/edit form, and a picker that fills the form from playlist EPG entries.
 * EpgSourcesScreen collects the view model's flows and switches between the form, when adding or
 * editing, and the list. Each row action first records the row in contextId/contextIndex, so two
 * effects can put focus back on that row, or on a neighbour, after a dialog closes or the source
 * disappears. EpgRow turns sync state, stored counts and errors into a status line and a badge.
 * EpgSourceForm keeps its field values locally and passes trimmed values to onSave, while
 * PlaylistEpgPicker loads options and saves a picked entry at once.
 */
package tv.own.owntv.features.settings

import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.List
import androidx.compose.material.icons.rounded.Link
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.tv.material3.Icon
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Text
import kotlinx.coroutines.delay
import org.koin.compose.viewmodel.koinViewModel
import tv.own.owntv.R
import tv.own.owntv.core.epg.EpgSource
import tv.own.owntv.core.network.HttpClient
import tv.own.owntv.core.repository.EpgRepository
import tv.own.owntv.core.settings.EpgAutoRefresh
import tv.own.owntv.core.settings.EpgRefresh
import tv.own.owntv.core.sync.work.EpgSyncState
import tv.own.owntv.core.util.classifySyncFailure
import tv.own.owntv.ui.components.DayStepperDialog
import tv.own.owntv.ui.components.OwnTVIcon
import tv.own.owntv.ui.components.OwnTVSpinner
import tv.own.owntv.ui.components.displayText
import tv.own.owntv.ui.components.rememberDialogFocusRestore
import tv.own.owntv.ui.components.trapAllFocusExit
import tv.own.owntv.ui.stage.StagePopup
import tv.own.owntv.ui.stage.StagePopupOption
import tv.own.owntv.ui.stage.StageTool
import tv.own.owntv.ui.theme.OwnTVTheme
import tv.own.owntv.ui.theme.StageColors
import tv.own.owntv.ui.theme.mpx
import tv.own.owntv.ui.theme.stageText

/**
 * With startOnAdd true the form shows first, because adding starts true. editing, adding and
 * confirmDelete choose what is on screen. contextId and contextIndex remember the last row focused
 * or acted on, so focus can return to it.
 */
@Composable
fun EpgSourcesScreen(
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
    /** Abre directo el formulario de alta de fuente EPG. */
    startOnAdd: Boolean = false,
) {
    // The view model comes from Koin's Compose integration and is held by the owner, not rebuilt
    // on every recomposition.
    val vm = koinViewModel<EpgSourcesViewModel>()
    // Each flow starts from an empty value until its first emission, so the empty text can show
    // for a moment before the real list arrives.
    val sources by vm.sources().collectAsStateWithLifecycle(initialValue = emptyList())
    // Maps a source id to its refresh setting; ids missing from the map are treated as OFF further
    // down.
    val autoRefreshMap by vm.autoRefreshFlow().collectAsStateWithLifecycle(initialValue = emptyMap<Long, EpgRefresh>())
    // Holds the ids of sources that use logos; the form's toggle starts from whether the edited id
    // is in this set.
    val useLogosIds by vm.useLogos.collectAsStateWithLifecycle()
    // Ids being deleted; those rows show a deleting badge and get no actions.
    val deletingIds by vm.deletingIds().collectAsStateWithLifecycle(initialValue = emptySet<Long>())
    // null = lista; una fuente = edición de la existente. El alta va aparte con `adding`.
    var editing by remember { mutableStateOf<EpgSource?>(null) }
    // Kept apart from editing so the form can tell a new source (editing null) from an update.
    var adding by remember { mutableStateOf(startOnAdd) }
    // Non-null shows the confirm dialog and keeps the focus-restore effect from acting while it is
    // open.
    var confirmDelete by remember { mutableStateOf<EpgSource?>(null) }
    // Foco del botón de alta.
    val addFocus = remember { FocusRequester() }
    // Menú contextual de fuentes: fila anclada y su posición en la lista.
    var contextId by remember { mutableStateOf<Long?>(null) }
    // -1 means no remembered position; it is the fallback index when the remembered source leaves
    // the list.
    var contextIndex by remember { mutableStateOf(-1) }
    // Attached only to the row whose id equals contextId; see rowFocus below.
    val contextFocus = remember { FocusRequester() }
    // Attached to row 0 whenever row 0 is not the context row.
    val firstRowFocus = remember { FocusRequester() }

    // Runs on entry and again when the form or the delete dialog opens or closes, since those
    // three values are its keys.
    LaunchedEffect(adding, editing, confirmDelete) {
        // While a form or dialog is up it owns focus, so the list must not request it.
        if (adding || editing != null || confirmDelete != null) return@LaunchedEffect

        // Waits for the list to compose and its requesters to attach. `sources` is a delegated
        // state read, so reading it after the wait sees the latest emission.
        delay(80)
        val sourceId = contextId

        // The remembered row wins if it still exists.
        if (sourceId != null && sources.any { it.id == sourceId }) {
            // requestFocus throws when the requester is not attached to any node; runCatching
            // turns that into a no-op.
            runCatching {
                contextFocus.requestFocus()
            }
            return@LaunchedEffect
        }

        // With no remembered row, focus goes to the first row, or to the add button when the list
        // is empty.
        if (sources.isNotEmpty()) {
            runCatching {
                firstRowFocus.requestFocus()
            }
        } else {
            runCatching { addFocus.requestFocus() }
        }
    }

    // When the remembered source vanishes, for example after a delete, moves contextId to a
    // neighbouring row so focus does not land somewhere arbitrary.
    LaunchedEffect(sources) {
        // Nothing remembered means nothing to repair.
        val sourceId = contextId ?: return@LaunchedEffect

        // The source is still there, so the focus effect above covers it.
        if (sources.any { it.id == sourceId }) return@LaunchedEffect

        // Esperamos un frame para que Compose pinte la lista nueva antes de intentar focalizar.
        withFrameNanos { }

        // The last source is gone: clear the context and focus the add button, the only target
        // left.
        if (sources.isEmpty()) {
            contextId = null
            contextIndex = -1

            runCatching {
                addFocus.requestFocus()
            }
            return@LaunchedEffect
        }

        // Keeps the same index, which now holds the row that slid up into the gap. Past the end it
        // takes the new last row, and coerceAtLeast covers the -1 sentinel. Example: three
        // sources, index 2 deleted, getOrNull(2) is null, so last() at index 1 is used. Deleting
        // index 0 of three picks the old second row, now at 0.
        val fallback =
            sources.getOrNull(contextIndex.coerceAtLeast(0))
                ?: sources.last()

        // Changing contextId recomposes the rows, so the fallback row now receives contextFocus.
        contextId = fallback.id
        // Computed again because the fallback may come from last() at a different index.
        contextIndex = sources.indexOfFirst { it.id == fallback.id }

        // A second frame lets that recomposition attach contextFocus to the new row before focus
        // is requested.
        withFrameNanos { }

        runCatching {
            contextFocus.requestFocus()
        }
    }
    when {
        // Formulario de alta o edición.
        adding || editing != null -> {
            // A null editing here means a new source.
            val src = editing
            // New sources start at OFF; existing ones use their stored setting, or OFF if none is
            // stored.
            val refresh = src?.let { autoRefreshMap[it.id] } ?: EpgRefresh.OFF
            // The form remembers its fields without keys and leaves composition when this branch
            // closes, so each time it opens it reads these initial values fresh.
            EpgSourceForm(
                initial = src,
                initialAutoRefresh = refresh,
                initialUseLogos = src != null && src.id in useLogosIds,
                // Urls/xmltv_id de las playlists para el formulario.
                loadPlaylistOptions = { vm.playlistEpgOptions() },
                onSave = { url, saveTitle, ua, refr, logos ->
                    // Al editar pasamos el id; en el alta va null.
                    vm.addOrUpdate(editing?.id, saveTitle, url, ua, refr, logos, schedule = editing != null)
                    if (editing == null) {
                        // Only a new source leaves adding mode here and gets a fresh refresh id
                        // with a progress entry under its title; an edit just clears editing.
                        // Either way the focus effect runs again.
                        adding = false
                        vm.pushRefreshProgress(vm.newRefreshId(), saveTitle)
                    }
                    editing = null
                },
                onCancel = {
                    adding = false
                    editing = null
                },
                modifier = modifier,
            )
        }

        else -> {
            // A single requester shared by every row as the target for ▶ and for a row click; it
            // is recreated whenever the list branch enters composition again.
            val actionsFocus = remember { FocusRequester() }
            StageFullPage(
                breadcrumb = listOf(stringResource(R.string.settings_group_sources)),
                title = stringResource(R.string.settings_epg_sources_title),
                subtitle = "",
                onBack = onBack,
                modifier = modifier,

                // ── ACCIONES (top-right) ──────────────────────────────────
                actions = {
                    StageTool(
                        label = stringResource(R.string.settings_epg_add),
                        onClick = { adding = true },
                        modifier = Modifier.focusRequester(addFocus),
                    )
                },

                // ── CONTENT ──────────────────────────────────────────────
                content = {
                    if (sources.isEmpty()) {
                        // Also shown briefly before the first emission, because the flow starts
                        // from an empty list.
                        Text(
                            text = stringResource(R.string.settings_epg_empty),
                            color = StageColors.Dim,
                            fontSize = 13.sp,
                            modifier = Modifier.padding(24.dp),
                        )
                    } else {
                        // Rows are composed in place with no keys, so state follows position. The
                        // sync flow is remembered per src.id, so a different source at the same
                        // position subscribes again.
                        sources.forEachIndexed { i, src ->
                            val syncState by remember(src.id) { vm.observeSync(src.id) }
                                .collectAsStateWithLifecycle(initialValue = EpgSyncState.Idle)
                            EpgRow(
                                source = src,
                                autoRefresh = autoRefreshMap[src.id] ?: EpgRefresh.OFF,
                                counts = remember(vm, src) {
                                    // Remembered per source object so EpgRow gets a stable
                                    // function; a new src object, for example after a sync updates
                                    // it, makes a new lambda.
                                    suspend {
                                        vm.counts(src)
                                    }
                                },
                                syncState = syncState,
                                deleting = deletingIds.contains(src.id),
                                // The row whose context row is open takes contextFocus; otherwise
                                // the first row takes firstRowFocus.
                                rowFocus = when {
                                    // Rows other than the context row pass null, except row 0,
                                    // which takes firstRowFocus. When row 0 is the context row,
                                    // firstRowFocus stays unattached, but the focus effect only
                                    // asks for it when the context row is missing.
                                    contextId == null || src.id != contextId -> if (i == 0) firstRowFocus else null
                                    else -> contextFocus
                                },
                                actionsFocus = actionsFocus,
                                keepPanel = contextId == src.id,
                                onFocused = remember(src, i) { { contextId = src.id; contextIndex = i } },
                                onResync = remember(src, i, vm) {
                                    {
                                        // Every action records its row first, so focus returns
                                        // there when the form or dialog closes or the list
                                        // changes.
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
                                        // A non-null editing swaps the whole screen for the form
                                        // on the next composition.
                                        editing = src
                                    }
                                },
                                onDelete = remember(src, i) { { contextId = src.id; contextIndex = i; confirmDelete = src } },
                            )
                        }
                        // Barra de progreso del recrawl global mientras re-ingieren.
                        val isRefreshing by vm.allRefreshing.collectAsStateWithLifecycle()
                        // Collected only while the list is shown; the bar appears only while
                        // allRefreshing is true.
                        val progress by vm.progress.collectAsStateWithLifecycle()
                        if (isRefreshing) {
                            StageRefreshProgressBar(progress)
                        }
                    }
                },
            )
            // Drawn over the list. Both buttons clear confirmDelete, which lets the focus effect
            // run again.
            confirmDelete?.let { toDelete ->
                ConfirmDialog(
                    stringResource(R.string.settings_epg_sources_delete_title, toDelete.name),
                    stringResource(R.string.settings_epg_sources_delete_message),
                    {
                        // Deletes the source captured when the dialog opened, not a fresh lookup.
                        vm.delete(toDelete)
                        confirmDelete = null
                    },
                    { confirmDelete = null },
                )
            }
        }
    }
}

/**
 * MANUAL shows the day count as a plural, with manualDays as both quantity and argument; for
 * example, 3 gives the three-day wording. Every other mode reuses the fixed labels.
 */
@Composable
internal fun epgRefreshLabel(refresh: EpgRefresh): String =
    when (refresh.mode) {
        EpgAutoRefresh.MANUAL -> pluralStringResource(R.plurals.settings_sources_refresh_days, refresh.manualDays, refresh.manualDays)
        else -> epgAutoRefreshLabel(refresh.mode)
    }

/**
 * The `when` has no else branch, so it must cover every EpgAutoRefresh value; a new enum value
 * will not compile until it gets a label here.
 */
@Composable
internal fun epgAutoRefreshLabel(mode: EpgAutoRefresh): String =
    stringResource(
        when (mode) {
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

/**
 * Builds one settings row. The status text and the badge are picked by priority chains, and the
 * actions are disabled while the source is being deleted. Focusing the row calls onFocused, which
 * records it as the context row.
 */
@Composable
internal fun EpgRow(
    source: EpgSource,
    autoRefresh: EpgRefresh,
    counts: suspend () -> Triple<Int, Int, Int>?,
    syncState: EpgSyncState,
    deleting: Boolean,
    rowFocus: FocusRequester?,
    actionsFocus: FocusRequester,
    keepPanel: Boolean,
    onFocused: () -> Unit,
    onResync: () -> Unit,
    onCancelSync: () -> Unit,
    onEdit: () -> Unit,
    onDelete: () -> Unit,
) {
    // Counts are reloaded whenever the source is synced again or its error changes.
    val countState = produceState<Triple<Int, Int, Int>?>(
        null,
        source.id,
        source.lastSyncAt,
        source.lastError,
    ) {
        // The producer restarts when the id, lastSyncAt or lastError changes. The remembered value
        // persists, so old counts stay visible until the reload ends. A failed load gives null,
        // and the status then falls through to the synced or not-synced text.
        value = runCatching { counts() }.getOrNull()
    }

    // Needs both totals above zero, which rules out dividing by zero. 100L makes the product a
    // Long so large counts cannot overflow Int, and the cap keeps 100% off screen while sync still
    // runs. Example: 1,200 of 4,000 gives 30; 4,500 of 3,000 gives 150, shown as 99.
    val syncingPercent = (syncState as? EpgSyncState.Syncing)
        ?.takeIf { it.baseProgrammes > 0 && it.programmes > 0 }
        ?.let { ((it.programmes * 100L / it.baseProgrammes).toInt()).coerceAtMost(99) }

    // A url that stalkerSourceIdOf maps to an id shows a fixed portal-guide label; any other url
    // is shown through redactUrl.
    val displayUrl = if (EpgRepository.stalkerSourceIdOf(source.url) != null) {
        stringResource(R.string.settings_epg_sources_portal_guide)
    } else {
        HttpClient.redactUrl(source.url)
    }

    // The third count is catch-up; zero counts as none, so no catch-up wording appears.
    val catchupCount = countState.value?.third?.takeIf { it > 0 }
    val catchupLabel = catchupCount?.let {
        pluralStringResource(R.plurals.settings_epg_sources_catchup, it, it)
    }

    // Priority order: live sync progress, then a stored error, then counts with programmes, then a
    // plain synced mark, then never synced. While syncing it shows both counts, channels only, or
    // a connecting text, depending on how far the sync has got.
    val status = when {
        syncState is EpgSyncState.Syncing -> {
            when {
                syncState.programmes > 0 -> stringResource(
                    R.string.settings_epg_sources_status_count,
                    pluralStringResource(
                        R.plurals.settings_epg_sources_status_count_channels,
                        syncState.channels,
                        syncState.channels,
                    ),
                    pluralStringResource(
                        R.plurals.settings_epg_sources_status_count_programmes,
                        syncState.programmes,
                        syncState.programmes,
                    ),
                )
                syncState.channels > 0 -> pluralStringResource(
                    R.plurals.settings_epg_sources_status_count_channels,
                    syncState.channels,
                    syncState.channels,
                )
                else -> stringResource(R.string.settings_epg_sources_connecting)
            }
        }
        // Only reached when not syncing, so a resync hides an old error while it runs.
        source.lastError != null -> stringResource(
            R.string.settings_epg_sources_error,
            classifySyncFailure(source.lastError, true).displayText(),
        )
        // Needs at least one programme; counts with zero programmes fall through to the synced or
        // not-synced text.
        countState.value != null && (countState.value?.second ?: 0) > 0 -> {
            val base = stringResource(
                R.string.settings_epg_sources_status_count,
                pluralStringResource(
                    R.plurals.settings_epg_sources_status_count_channels,
                    countState.value!!.first,
                    countState.value!!.first,
                ),
                pluralStringResource(
                    R.plurals.settings_epg_sources_status_count_programmes,
                    countState.value!!.second,
                    countState.value!!.second,
                ),
            )
            // Catch-up wording is added only when the catch-up count is above zero.
            if (catchupLabel != null) {
                stringResource(R.string.settings_epg_sources_status_count_with_catchup, base, catchupLabel)
            } else base
        }
        // Synced before but no usable counts: still loading, failed, or zero programmes.
        source.lastSyncAt != null -> {
            val synced = catchupLabel?.let {
                stringResource(R.string.settings_epg_sources_status_synced_with_catchup, it)
            } ?: stringResource(R.string.settings_epg_sources_status_synced)
            synced
        }
        else -> stringResource(R.string.settings_epg_sources_not_synced)
    }

    // Error styling is off while syncing, matching the status text, which then shows progress.
    val statusIsError = source.lastError != null && syncState !is EpgSyncState.Syncing
    // Badge priority: deleting, then syncing (with a percent when one is known), then the
    // auto-refresh label, else none.
    val rowBadge = when {
        deleting -> stringResource(R.string.settings_epg_sources_deleting)
        syncState is EpgSyncState.Syncing ->
            syncingPercent?.let { stringResource(R.string.settings_epg_sources_syncing_percent, it) }
                ?: stringResource(R.string.settings_epg_sources_syncing_label)
        autoRefresh.mode != EpgAutoRefresh.OFF ->
            stringResource(R.string.settings_sources_auto_refresh, epgRefreshLabel(autoRefresh))
        else -> null
    }

    // Rows given no requester create their own; it is also the return target from the action
    // column.
    val ownFocus = rowFocus ?: remember { FocusRequester() }
    // With no actions, the row click does nothing and no ▶ link to the action column is set.
    val rowActions = if (deleting) {
        emptyList()
    } else {
        // The first action toggles: while syncState.isActive it cancels, otherwise it resyncs.
        listOf(
            StageAction(
                icon = OwnTVIcon.REFRESH,
                label = stringResource(
                    if (syncState.isActive) R.string.common_cancel else R.string.settings_sources_resync,
                ),
                onClick = if (syncState.isActive) onCancelSync else onResync,
            ),
            StageAction(
                icon = OwnTVIcon.PENCIL,
                label = stringResource(R.string.common_edit),
                onClick = onEdit,
            ),
            StageAction(
                icon = OwnTVIcon.TRASH,
                label = stringResource(R.string.common_delete),
                onClick = onDelete,
                danger = true,
            ),
        )
    }
    // On error, the line under the title shows the url and the value slot shows the error in up to
    // three lines. Otherwise the line shows the status and the value slot shows the badge, if
    // there is one.
    StageSettingRow(
        icon = OwnTVIcon.EPG,
        title = source.name,
        line = if (statusIsError) displayUrl else status,
        value = when {
            statusIsError -> SettingValue.Custom {
                Text(
                    text = status,
                    style = MaterialTheme.typography.labelSmall,
                    color = OwnTVTheme.colors.statusError,
                    maxLines = 3,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.widthIn(max = 220.dp),
                    textAlign = TextAlign.End,
                )
            }
            rowBadge != null -> SettingValue.Action(rowBadge)
            else -> null
        },
        onClick = {
            if (rowActions.isNotEmpty()) {
                // Moves focus into the row's action column, the same place ▶ leads to.
                runCatching { actionsFocus.requestFocus() }
            }
        },
        modifier = Modifier
            .focusRequester(ownFocus)
            .focusProperties { if (rowActions.isNotEmpty()) right = actionsFocus }
            .onFocusChanged { if (it.isFocused) onFocused() },
        help = SettingHelp(
            title = source.name,
            body = displayUrl,
            hints = listOf(
                "▶" to stringResource(R.string.settings_key_actions),
                stringResource(R.string.common_back) to stringResource(R.string.common_nav_settings),
            ),
            notes = {
                if (statusIsError) {
                    // Repeats the error in the help panel next to the url.
                    Text(
                        status,
                        style = MaterialTheme.typography.labelSmall,
                        color = OwnTVTheme.colors.statusError,
                    )
                }
                // The row's actions, reached with ▶ from the row.
                if (rowActions.isNotEmpty()) StageActionColumn(rowActions, ownFocus, actionsFocus)
            },
        ),
        keepHighlight = keepPanel,
    )
}

private fun epgRowCount(count: State<Triple<Int, Int, Int>>): Triple<Int, Int, Int> = count.value

/**
 * Draws a status as one line in the danger colour, width capped at 360 mpx.
 */
@Composable
private fun epgRowStatus(status: String) =
    Text(
        status,
        modifier = Modifier.widthIn(max = 360.mpx),
        color = StageColors.Danger,
        style = stageText(18, 700),
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
    )

/**
 * Draws a status, in the danger colour when failed and muted otherwise, followed by the action
 * column when there are actions.
 */
@Composable
private fun epgRowDetail(failed: Boolean, status: String, actions: List<StageAction>, back: FocusRequester, actionsFocus: FocusRequester) {
    Text(status, color = if (failed) StageColors.Danger else StageColors.Muted, style = stageText(17, 500))
    if (actions.isNotEmpty()) StageActionColumn(actions, back, actionsFocus)
}

/**
 * Field values are remembered without keys, so they come from the initial values only once per
 * opening. Save passes trimmed strings, and the playlist picker can save directly.
 */
@Composable
internal fun EpgSourceForm(
    initial: EpgSource?,
    initialAutoRefresh: EpgRefresh,
    initialUseLogos: Boolean,
    loadPlaylistOptions: suspend () -> List<EpgSourcesViewModel.PlaylistEpg>,
    onSave: (url: String, name: String, userAgent: String, autoRefresh: EpgRefresh, useLogos: Boolean) -> Unit,
    onCancel: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val name = remember { mutableStateOf(initial?.name ?: "") }
    val url = remember { mutableStateOf(initial?.url ?: "") }
    val userAgent = remember { mutableStateOf(initial?.userAgent ?: "") }
    val autoRefresh = remember { mutableStateOf(initialAutoRefresh) }
    val useLogos = remember { mutableStateOf(initialUseLogos) }
    val playlistPicker = remember { mutableStateOf(false) }
    val autoRefreshPicker = remember { mutableStateOf(false) }
    val manualDaysPicker = remember { mutableStateOf(false) }
    val autoFocus = remember { FocusRequester() }
    // Waits briefly so the name field is attached before it takes focus.
    LaunchedEffect(Unit) {
        delay(60)
        runCatching { autoFocus.requestFocus() }
    }
    val scroll = rememberScrollState()
    val pickerHost = rememberDialogFocusRestore(playlistPicker.value || autoRefreshPicker.value, scroll)
    val epgFillFocus = remember { FocusRequester() }
    val submitFocus = remember { FocusRequester() }
    val autoRefreshRowFocus = remember { FocusRequester() }
    val title = stringResource(R.string.settings_epg_sources_title)
    val okLabel = stringResource(R.string.common_ok)
    val backLabel = stringResource(R.string.common_back)
    val fieldHint = stringResource(R.string.settings_form_field_help)
    // The button text depends on whether this is a new source or an edit.
    val ctaLabel = stringResource(
        if (initial == null) R.string.settings_epg_sources_add_sync
        else R.string.settings_epg_sources_save_sync,
    )
    // Disabled while the url is blank; the name and user agent may be blank. The three strings are
    // trimmed, while the refresh setting and the logos flag pass unchanged.
    val cta: @Composable () -> Unit = {
        StageFormCta(
            label = ctaLabel,
            enabled = url.value.isNotBlank(),
            onClick = {
                onSave(
                    url.value.trim(),
                    name.value.trim(),
                    userAgent.value.trim(),
                    autoRefresh.value,
                    useLogos.value,
                )
            },
            focusRequester = submitFocus,
        )
    }
    // Used when a field swaps its side action for the save button: moving right goes to
    // submitFocus.
    val ctaExitModifier = Modifier.focusProperties { right = submitFocus }
    // The ▶-to-save hint only appears once the url has text, the same rule that enables the
    // button.
    val epgCtaReplaceKey: Pair<String, String>? = if (url.value.isNotBlank()) "▶" to ctaLabel else null
    StageFullPage(
        breadcrumb = listOf(title),
        title = stringResource(
            R.string.content_epg_add.takeIf { initial == null }
                ?: R.string.settings_epg_sources_edit,
        ),
        subtitle = "",
        onBack = onCancel,
        modifier = modifier,
        scrollState = scroll,
        rowsFocus = autoFocus,
    ) {
        // Leaving the name field moves focus to the url text field through epgFillFocus.
        StageFormField(
            label = stringResource(R.string.epg_source_form_name),
            value = name.value,
            onValueChange = { name.value = it },
            focusRequester = autoFocus,
            helperText = fieldHint,
            exitFocus = epgFillFocus,
            left = true,
            onSideReplace = epgCtaReplaceKey,
            replaceCtaModifier = if (epgCtaReplaceKey != null) ctaExitModifier else null,
        )
        // The trailing action opens the playlist picker.
        StageFormField(
            label = stringResource(R.string.epg_source_form_url),
            value = url.value,
            onValueChange = { url.value = it },
            helperText = fieldHint,
            exitFocus = epgFillFocus,
            left = true,
            onSideReplace = epgCtaReplaceKey,
            replaceCtaModifier = if (epgCtaReplaceKey != null) ctaExitModifier else null,
            trailingAction = DpadTypableTextFieldAction(
                label = stringResource(R.string.settings_pick_from_playlist),
                onSelect = { playlistPicker.value = true },
                actionFocus = epgFillFocus,
                selectDialogTitle = okLabel,
                helperText = stringResource(R.string.settings_pick_from_playlist_helper),
                backLabel = backLabel,
            ),
        )
        // Bound to the same url state as the field above, so typing in either updates both. Moving
        // right jumps to save only while the url is not blank.
        DpadTypableTextField(
            value = url.value,
            onValueChange = { url.value = it },
            singleLine = true,
            focusRequester = epgFillFocus,
            leadingIcon = { Icon(Icons.Rounded.Link, null) },
            onFocusExitRight = epgCtaReplaceKey?.let { { _, _ -> submitFocus.requestFocus() } },
            modifier = Modifier.padding(top = 8.dp).stageLabeledFieldFocus(epgFillFocus),
        )
        Text(
            fieldHintText(
                focusedHint = epgFillFocus.stageFormFieldFocusHintGate(fieldHint),
                actionLabel = stringResource(R.string.settings_pick_from_playlist),
                helperText = stringResource(R.string.settings_pick_from_playlist_helper),
                okLabel = okLabel,
                backLabel = backLabel,
            ),
            style = MaterialTheme.typography.bodySmall,
            color = LocalVerticalListRailMetrics.current.hintColor,
        )
        // Shows "-" for a blank user agent; clicking it opens the playlist picker.
        DetailKeyValueRow(
            label = stringResource(R.string.epg_source_form_user_agent),
            value = userAgent.value.ifBlank { "-" },
            onClick = { playlistPicker.value = true },
            focusRequester = epgFillFocus,
            helperText = fieldHint,
            modifier = Modifier.padding(top = 8.dp),
        )
        // Each click flips the flag; the label picks the on or off string through takeIf.
        DetailKeyValueRow(
            label = stringResource(R.string.settings_epg_sources_use_logos),
            value = stringResource(
                R.string.common_on_off.takeIf { useLogos.value } ?: R.string.common_on_off_off,
            ),
            onClick = { useLogos.value = !useLogos.value },
            helperText = fieldHint,
            modifier = Modifier.padding(top = 8.dp),
        )
        Text(
            text = stringResource(R.string.settings_epg_sources_logos_hint),
            style = MaterialTheme.typography.bodySmall,
            color = LocalVerticalListRailMetrics.current.hintColor,
        )
        // Auto-refresh: a picker like every other option.
        DetailKeyValueRow(
            label = stringResource(R.string.settings_epg_sources_auto_refresh),
            value = epgAutoRefreshLabel(autoRefresh.value.mode),
            onClick = { autoRefreshPicker.value = true },
            focusRequester = autoRefreshRowFocus,
            helperText = fieldHint,
            modifier = Modifier.padding(top = 8.dp),
        )
        cta()
    }
    // A pick fills the form and saves at once, with refresh set to STARTUP and logos on. The name
    // is taken from the pick only when the field is blank, so the saved name is the current field
    // value. The user agent goes to onSave straight from the pick.
    if (playlistPicker.value) {
        PlaylistEpgPicker(
            load = loadPlaylistOptions,
            onPick = { picked ->
                userAgent.value = picked.userAgent.orEmpty()
                autoRefresh.value = EpgRefresh(EpgAutoRefresh.STARTUP)
                useLogos.value = true
                if (name.value.isBlank()) name.value = picked.name
                url.value = picked.url
                playlistPicker.value = false
                onSave(picked.url.trim(), name.value.trim(), picked.userAgent.orEmpty(), EpgRefresh(EpgAutoRefresh.STARTUP), true)
            },
            onDismiss = { playlistPicker.value = false },
        )
    }
    // Options are keyed by enum name and parsed back with valueOf, and an unknown key falls back
    // to OFF. MANUAL opens the day stepper and keeps the old setting until days are confirmed.
    if (autoRefreshPicker.value) {
        val autoRefreshTitle = stringResource(R.string.settings_epg_sources_auto_refresh_title)
        val autoRefreshOptions = EpgAutoRefresh.entries.map { it.name to epgAutoRefreshLabel(it) }
        PickerDialog(
            title = autoRefreshTitle,
            options = autoRefreshOptions,
            selected = autoRefresh.value.mode.name,
            onSelect = { value ->
                val picked = runCatching { EpgAutoRefresh.valueOf(value) }.getOrDefault(EpgAutoRefresh.OFF)
                autoRefreshPicker.value = false
                if (picked == EpgAutoRefresh.MANUAL) manualDaysPicker.value = true
                else autoRefresh.value = EpgRefresh(picked)
            },
            onDismiss = { autoRefreshPicker.value = false },
        )
    }
    if (manualDaysPicker.value) {
        val daysTitle = stringResource(R.string.settings_sources_refresh_days_title)
        val daysHelper = stringResource(R.string.settings_sources_refresh_days_hint)
        // Starts from the current manualDays and allows 1 to 99; dismissing leaves the previous
        // setting untouched.
        DayStepperDialog(
            title = daysTitle,
            hint = daysHelper,
            initialDays = autoRefresh.value.manualDays,
            minDays = 1,
            maxDays = 99,
            label = { days -> days.toString() },
            onConfirm = { days ->
                autoRefresh.value = EpgRefresh(EpgAutoRefresh.MANUAL, days)
                manualDaysPicker.value = false
            },
            onDismiss = { manualDaysPicker.value = false },
        )
    }
}

/**
 * Loads the options once, then shows them in a panel editor when panelEditor accepts it, or in a
 * popup otherwise.
 */
@Composable
internal fun PlaylistEpgPicker(
    load: suspend () -> List<EpgSourcesViewModel.PlaylistEpg>,
    onPick: (EpgSourcesViewModel.PlaylistEpg) -> Unit,
    onDismiss: () -> Unit,
) {
    // null while loading; a failed load shows as an empty list.
    val loaded = produceState<List<EpgSourcesViewModel.PlaylistEpg>?>(null) {
        // A load that throws becomes an empty list, which shows the no-playlist text.
        value = runCatching { load() }.getOrDefault(emptyList())
    }
    val options by loaded
    val list: @Composable () -> Unit = {
        when (options) {
            null -> CenterLabel(stringResource(R.string.settings_epg_sources_detecting))
            else -> {
                val opts = options.orEmpty()
                if (opts.isEmpty()) {
                    CenterLabel(stringResource(R.string.settings_epg_sources_no_playlist_epg))
                } else {
                    // Receives the State itself, not the list, so its first-focus effect can key
                    // on later changes of the loaded value.
                    PlaylistEpgPickerList(loaded, onPick)
                }
            }
        }
    }
    // panelEditor returns true when it has shown the editor itself; otherwise fall back to a popup.
    if (panelEditor(onDismiss, { Box(Modifier.padding(top = 4.dp)) { list() } })) return
    // Reached only when panelEditor returned false.
    StagePopup(
        onDismiss = onDismiss,
        title = stringResource(R.string.settings_epg_sources_fill_playlist),
    ) { Column(horizontalAlignment = Alignment.CenterHorizontally) { list() } }
}

@Composable
private fun PlaylistEpgPickerList(
    options: State<List<EpgSourcesViewModel.PlaylistEpg>?>,
    onPick: (EpgSourcesViewModel.PlaylistEpg) -> Unit,
) {
    val firstFocus = remember { FocusRequester() }
    // Focuses the first option once options are present; keyed on the value, so a new list focuses
    // its first entry again.
    LaunchedEffect(options.value) {
        if (!options.value.isNullOrEmpty()) firstFocus.requestFocus()
    }
    val opts = options.value
    when {
        // Options are still loading
        opts == null -> Box(
            modifier = Modifier.fillMaxWidth().height(80.mpx),
            contentAlignment = Alignment.Center,
        ) {
            OwnTVSpinner(size = 28)
        }
        // Empty list: a muted text instead of options.
        opts.isEmpty() -> Text(
            text = stringResource(R.string.settings_epg_sources_none_playlist),
            color = StageColors.Muted,
            style = stageText(17, 500),
        )
        else -> Column(Modifier.trapAllFocusExit().focusGroup()) {
            // A url that stalkerSourceIdOf maps to an id shows the portal-guide label, as in
            // EpgRow; any other url is redacted.
            opts.forEach { epg ->
                val subtitle = if (EpgRepository.stalkerSourceIdOf(epg.url) != null) {
                    stringResource(R.string.settings_epg_sources_portal_guide)
                } else {
                    HttpClient.redactUrl(epg.url)
                }
                // The entry equal to opts.first() gets firstFocus, the target of the effect above.
                StagePopupOption(
                    epg.name,
                    { onPick(epg) },
                    if (epg == opts.first()) Modifier.focusRequester(firstFocus) else Modifier,
                    subtitle,
                    leading = { Icon(Icons.AutoMirrored.Filled.List, contentDescription = null) },
                )
            }
        }
    }
}
