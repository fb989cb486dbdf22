package tv.own.owntv.features.settings

import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import tv.own.owntv.R
import tv.own.owntv.ui.stage.StagePopup

/**
 * Picking a row only calls onPick; closing the picker is left to the caller.
 */
@Composable
internal fun PlaylistEpgPicker(
    load: suspend () -> List<EpgSourcesViewModel.PlaylistEpg>,
    onPick: (EpgSourcesViewModel.PlaylistEpg) -> Unit,
    onDismiss: () -> Unit,
) {
    // null while loading; a failed load shows as an empty list.
    val options by produceState<List<EpgSourcesViewModel.PlaylistEpg>?>(null) {
        // With no keys, produceState runs load only once while this picker stays in composition;
        // passing a new load lambda does not reload.
        value = runCatching { load() }.getOrDefault(emptyList())
    }
    // This is one lambda so the same content can go into either the panel editor or the popup.
    val list: @Composable () -> Unit = {
        when (options) {
            null -> CenterLabel(stringResource(R.string.settings_epg_sources_detecting))
            else -> {
                // Reading options again here does not narrow it to non-null, so orEmpty() supplies
                // the non-null list.
                val opts = options.orEmpty()
                if (opts.isEmpty()) {
                    CenterLabel(stringResource(R.string.settings_epg_sources_no_playlist_epg))
                } else {
                    // Caps the list at 420dp; longer lists scroll inside it.
                    LazyColumn(Modifier.heightIn(max = 420.dp)) {
                        // Row keys are the source urls, so two options with the same url would
                        // make LazyColumn throw on duplicate keys; urls must be unique.
                        items(opts.size, key = { idx -> opts[idx].url }) { idx ->
                            val s = opts[idx]
                            // Each row is focusable with its own remembered interaction source, so
                            // D-pad focus can land on single entries.
                            Column(
                                Modifier.fillMaxWidth()
                                    .focusable(interactionSource = remember { MutableInteractionSource() })
                                    .clickable { onPick(s) }
                                    .padding(horizontal = 14.dp, vertical = 10.dp),
                            ) {
                                Text(
                                    s.label,
                                    style = MaterialTheme.typography.bodyMedium,
                                    color = MaterialTheme.colorScheme.onSurface,
                                )
                                Text(
                                    s.host,
                                    style = MaterialTheme.typography.bodySmall,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    maxLines = 1,
                                )
                            }
                        }
                    }
                }
            }
        }
    }
    // panelEditor returns true when it has shown the editor itself; otherwise fall back to a popup.
    if (panelEditor(onDismiss, { Box(Modifier.padding(top = 4.dp)) { list() } })) return
    StagePopup(
        onDismiss = onDismiss,
        title = stringResource(R.string.settings_epg_sources_fill_playlist),
    ) { Column(horizontalAlignment = Alignment.CenterHorizontally) { list() } }
}
