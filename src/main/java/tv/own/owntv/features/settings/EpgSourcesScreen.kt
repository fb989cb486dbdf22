package tv.own.owntv.features.settings

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.delay
import org.koin.compose.viewmodel.koinViewModel
import tv.own.owntv.R
import tv.own.owntv.core.epg.EpgSource
import tv.own.owntv.core.settings.EpgRefresh
import androidx.compose.runtime.withFrameNanos

@Composable
fun EpgSourcesScreen(
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
    /** Abre directo el formulario de alta de fuente EPG. */
    startOnAdd: Boolean = false,
) {
    val vm = koinViewModel<EpgSourcesViewModel>()
    val sources by vm.sources.collectAsStateWithLifecycle()
    val autoRefreshMap by vm.autoRefresh.collectAsStateWithLifecycle()
    val useLogosIds by vm.useLogos.collectAsStateWithLifecycle()
    val deletingIds by vm.deletingIds.collectAsStateWithLifecycle()
    // null = lista; una fuente = edición de la existente. El alta va aparte con `adding`.
    var editing by remember { mutableStateOf<EpgSource?>(null) }
    var adding by remember { mutableStateOf(startOnAdd) }
    var confirmDelete by remember { mutableStateOf<EpgSource?>(null) }
    // Foco del botón de alta.
    val addFocus = remember { FocusRequester() }
    // Menú contextual de fuentes: fila anclada y su posición en la lista.
    var contextId by remember { mutableStateOf<Long?>(null) }
    var contextIndex by remember { mutableStateOf(-1) }
    val contextFocus = remember { FocusRequester() }
    val firstRowFocus = remember { FocusRequester() }

    // Runs whenever the form or the delete dialog closes. While either is open the list is not
    // composed, so none of the requesters is attached and focus is left alone.
    LaunchedEffect(adding, editing, confirmDelete) {
        if (adding || editing != null || confirmDelete != null) return@LaunchedEffect

        // Gives the list a moment to be composed again before any requester is used.
        delay(80)
        val sourceId = contextId

        // Focus goes to the context-menu row if it still exists, then to the first row, and to the
        // add button only when the list is empty.
        if (sourceId != null && sources.any { it.id == sourceId }) {
            // requestFocus throws if its requester is not attached to a composed node. Any such
            // failure is swallowed, leaving focus where it was.
            runCatching {
                contextFocus.requestFocus()
            }
            return@LaunchedEffect
        }

        if (sources.isNotEmpty()) {
            runCatching {
                firstRowFocus.requestFocus()
            }
        } else {
            runCatching { addFocus.requestFocus() }
        }
    }

    // Re-anchors the context menu when its row disappears from the list. If nothing is anchored,
    // or the anchored row still exists, nothing changes.
    LaunchedEffect(sources) {
        val sourceId = contextId ?: return@LaunchedEffect

        if (sources.any { it.id == sourceId }) return@LaunchedEffect

        // Esperamos un frame para que Compose pinte la lista nueva antes de intentar focalizar.
        withFrameNanos { }

        if (sources.isEmpty()) {
            contextId = null
            contextIndex = -1

            runCatching {
                addFocus.requestFocus()
            }
            return@LaunchedEffect
        }

        // The row that moved into the old index takes the anchor, falling back to the last row
        // when that index is now past the end. Example: with four rows and index 3 removed,
        // getOrNull(3) is null, so the anchor moves to index 2. With index 1 removed, the former
        // index 2 becomes index 1 and takes the anchor. An unset index of -1 is read as 0.
        val fallback =
            sources.getOrNull(contextIndex.coerceAtLeast(0))
                ?: sources.last()

        contextId = fallback.id
        contextIndex = sources.indexOfFirst { it.id == fallback.id }

        // A second frame lets the anchored row attach contextFocus before focus is requested.
        withFrameNanos { }

        runCatching {
            contextFocus.requestFocus()
        }
    }
    when {
        // Formulario de alta o edición.
        adding || editing != null -> {
            val src = editing
            // A new source, or one with no auto-refresh entry, starts with OFF.
            val refresh = src?.let { autoRefreshMap[it.id] } ?: EpgRefresh.OFF
            EpgSourceForm(
                editing = src,
                initialAutoRefresh = refresh,
                initialUseLogos = src != null && src.id in useLogosIds,
                // Urls/xmltv_id de las playlists para el formulario.
                playlistOpts = { vm.playlistEpgOptions() },
                onSave = { saveTitle, url, refr, attach, logos ->
                    // Al editar pasamos el id; en el alta va null.
                    vm.addOrUpdate(editing?.id, saveTitle, url, refr, attach, logos, schedule = editing != null)
                    if (editing == null) {
                        // These steps run only for a new source. The new source also starts a
                        // refresh with its own progress id.
                        vm.clearPendingEdit()
                        adding = false
                        vm.pushRefreshProgress(vm.newRefreshId(), saveTitle)
                    }
                    editing = null
                },
                onBack = {
                    adding = false
                    editing = null
                },
                modifier = modifier,
            )
        }

        else -> {
            val actionsFocus = remember { FocusRequester() }
            StageFullPage(
                breadcrumb = listOf(stringResource(R.string.settings_group_sources)),
                title = stringResource(R.string.settings_epg_sources_title),
                subtitle = "",
                onBack = onBack,
                modifier = modifier,

                // ── ACCIONES (top-right) ──────────────────────────────────
                actions = {
                    StageFooterButton(
                        label = stringResource(R.string.settings_epg_add),
                        onClick = { adding = true },
                        modifier = Modifier.focusRequester(addFocus),
                    )
                },

                // ── CONTENT ──────────────────────────────────────────────
                content = {
                    if (sources.isEmpty()) {
                        Text(
                            text = stringResource(R.string.settings_epg_empty),
                            color = Stage.Fg4,
                            fontSize = 13.sp,
                            modifier = Modifier.padding(24.dp),
                        )
                    } else {
                        sources.forEachIndexed { idx, src ->
                            val refresh = autoRefreshMap[src.id] ?: EpgRefresh.OFF
                            val refreshLabel = when (refresh) {
                                EpgRefresh.OFF -> stringResource(R.string.settings_epg_auto_refresh_off)
                                else -> "↻ ${refresh.label}"
                            }
                            // A source with an entry in the map counts as active even when that
                            // entry is OFF.
                            val isActive = autoRefreshMap.containsKey(src.id)
                            // A daily refresh makes an active source required even when the source
                            // itself is not flagged.
                            val required = src.required || (isActive && refresh == EpgRefresh.DAILY)

                            fun badgeText(isActive: Boolean, isRequired: Boolean): String {
                                return when {
                                    // Required wins over active. A source that is neither gets an
                                    // empty badge.
                                    isRequired -> "🏅"
                                    isActive -> "🔗"
                                    else -> ""
                                }
                            }

                            val activeBadge = badgeText(isActive, required)

                            // ── ROW ─────────────────────────────────────────
                            // La primera fila recibe el foco al volver del `+`; la fila anclada
                            // por el menú contextual recibe `contextFocus`.
                            StageRowAction(
                                title = src.name,
                                meta = src.url,
                                badge = activeBadge,
                                onActivate = { editing = src },
                                modifier =
                                    Modifier
                                        .then(if (idx == 0) Modifier.focusRequester(firstRowFocus) else Modifier)
                                        .then(if (contextId == src.id) Modifier.focusRequester(contextFocus) else Modifier),
                            )
                        }
                        // Barra de progreso del recrawl global mientras re-ingieren.
                        val isRefreshing by vm.allRefreshing.collectAsStateWithLifecycle()
                        val progress by vm.progress.collectAsStateWithLifecycle()
                        if (isRefreshing) {
                            StageRefreshProgressBar(progress)
                        }
                    }
                },
            )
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
    }
}
