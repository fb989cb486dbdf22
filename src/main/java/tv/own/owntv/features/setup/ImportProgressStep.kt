/*
 * Shows the import of a source in one of three panels, chosen by the import state: the failure
 * with retry, the finished import with its counts and warnings, or the import still running with
 * its counts. The counts panel and the warning text share one list of label and phase pairs, so a
 * warning names its phase with the same label the counts use. Each panel gives its primary button
 * the first focus, so the panel opens with that button focused.
 */
package tv.own.owntv.features.setup

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import tv.own.owntv.R
import tv.own.owntv.core.setup.SourceImporter.ImportState
import tv.own.owntv.core.sync.SyncPhase
import tv.own.owntv.core.sync.SyncWarning
import tv.own.owntv.core.sync.SyncWarningKind
import tv.own.owntv.ui.components.OwnTVIcon
import tv.own.owntv.ui.stage.StageButton
import tv.own.owntv.ui.theme.mpx

/**
 * The import of a new source as it runs: items imported per section, then its end (done, or the
 * failure with a retry). While it runs it can be cancelled or left to go on in the background.
 */
@Composable
internal fun ImportProgressStep(
    state: ImportState,
    progress: Map<SyncPhase, Int>,
    serverName: String?,
    onFinished: () -> Unit,
    onManage: () -> Unit,
    onTryAgain: () -> Unit,
    onCancel: () -> Unit,
    onContinueInBackground: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Box(modifier.fillMaxSize().background(Color(0xFF071211)), contentAlignment = Alignment.Center) {
        Column(
            Modifier
                .widthIn(max = 820.mpx)
                .fillMaxWidth()
                .background(Color(0xFF10221F), RoundedCornerShape(24.dp))
                .padding(40.mpx),
            verticalArrangement = Arrangement.spacedBy(18.mpx),
        ) {
            // The server name line appears only when a name is given; with null the column starts
            // at the status text.
            serverName?.let { Text(it, color = Color(0xFF51DAC5), fontSize = 16.sp) }
            // The order of this list is the order the counts appear in. It is also passed to
            // syncWarningText, which matches warning phases against these SyncPhase names.
            val counts = listOf(
                R.string.setup_live_tv to SyncPhase.LIVE,
                R.string.setup_movies to SyncPhase.MOVIES,
                R.string.setup_series to SyncPhase.SERIES,
            )
            // The else branch covers every state that is neither Failed nor Success, so any state
            // of a running import shows the progress panel.
            when (state) {
                is ImportState.Failed -> {
                    Text(state.failure.displayText(), color = Color(0xFFFFB4AB), fontSize = 22.sp)
                    // Each branch calls rememberFirstFocus inside itself. When the state moves to
                    // another branch, the new branch composes its own requester and asks for
                    // focus, so focus moves to the new primary button.
                    StageButton(
                        stringResource(R.string.setup_try_again), onTryAgain,
                        Modifier.fillMaxWidth().focusRequester(rememberFirstFocus()), OwnTVIcon.REFRESH, primary = true,
                    )
                    StageButton(stringResource(R.string.settings_playlists), onManage, Modifier.fillMaxWidth())
                }
                is ImportState.Success -> {
                    Text(stringResource(R.string.common_done), color = Color(0xFFEDF7F4), fontSize = 28.sp)
                    ImportCounts(counts, progress)
                    // The warnings heading is shown only when there is at least one warning.
                    if (state.warnings.isNotEmpty()) {
                        Text(stringResource(R.string.sync_import_warnings), color = Color(0xFFFFB4AB), fontSize = 18.sp)
                        state.warnings.forEach { Text(syncWarningText(it, counts), color = Color(0xFFA6BCB6), fontSize = 16.sp) }
                    }
                    StageButton(
                        stringResource(R.string.common_ok), onFinished,
                        Modifier.fillMaxWidth().focusRequester(rememberFirstFocus()), OwnTVIcon.PLAY, primary = true,
                    )
                }
                else -> {
                    Text(stringResource(R.string.setup_preparing_catalog), color = Color(0xFFEDF7F4), fontSize = 28.sp)
                    ImportCounts(counts, progress)
                    Text(stringResource(R.string.setup_watching_during_import), color = Color(0xFFA6BCB6), fontSize = 14.sp)
                    StageButton(
                        stringResource(R.string.setup_run_in_background), onContinueInBackground,
                        Modifier.fillMaxWidth().focusRequester(rememberFirstFocus()), OwnTVIcon.PLAY, primary = true,
                    )
                    StageButton(stringResource(R.string.common_cancel), onCancel, Modifier.fillMaxWidth())
                }
            }
        }
    }
}

@Composable
private fun ImportCounts(counts: List<Pair<Int, SyncPhase>>, progress: Map<SyncPhase, Int>) {
    for ((label, phase) in counts) {
        // A phase with no entry in progress shows 0, so before any movies arrive the line reads
        // the movies label followed by ": 0".
        Text("${stringResource(label)}: ${progress[phase] ?: 0}", color = Color(0xFFA6BCB6), fontSize = 18.sp)
    }
}

/** One warning of the sync, named after its phase (as the counts above name it). */
@Composable
private fun syncWarningText(warning: SyncWarning, counts: List<Pair<Int, SyncPhase>>): String {
    // The warning's phase string is compared with the enum name, ignoring case. For example,
    // "movies" matches SyncPhase.MOVIES and shows the localized movies label. A phase that matches
    // no pair is shown as its raw text.
    val phase = counts.firstOrNull { it.second.name.equals(warning.phase, ignoreCase = true) }?.let { stringResource(it.first) } ?: warning.phase
    // BULK_TRUNCATED chooses its text by whether the data was recovered. CATALOG_SHRINK shows only
    // the percentage and leaves out the phase name.
    return when (val kind = warning.kind) {
        is SyncWarningKind.BULK_TRUNCATED ->
            stringResource(if (kind.recovered) R.string.sync_warning_bulk_truncated else R.string.sync_warning_bulk_truncated_partial, phase)
        is SyncWarningKind.CATALOG_SHRINK -> pluralStringResource(R.plurals.sync_warning_catalog_shrink, kind.percentFewer, kind.percentFewer)
        // The warning count both selects the plural form and fills it in. For example, a count of
        // 3 gives the phase label, a colon, and then the plural text for 3.
        SyncWarningKind.PAGE_FAILURE -> "$phase: ${pluralStringResource(R.plurals.sync_warning_page_failures, warning.count, warning.count)}"
        // Any other failure of a phase shows the one generic message with the phase name.
        SyncWarningKind.GENERIC -> stringResource(R.string.sync_warning_phase_error, phase)
    }
}
