/*
 * Shows a source test in a popup that follows the three SourceTestUi states: Running shows one
 * waiting line, Measuring shows streams against maxStreams, and Done shows the result plus an
 * optional stream limit. Until Done, both dismissing and the only button call onStop. Once Done,
 * dismissing calls onDismiss, and a retest button appears when onRetest is given. The body is a
 * list of strings, and the first one is styled as the headline.
 */
package tv.own.owntv.features.settings

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.tv.material3.Text
import tv.own.owntv.R
import tv.own.owntv.core.repository.SourceTestResult
import tv.own.owntv.ui.format.rememberBestDateFormatter
import tv.own.owntv.ui.stage.StageButton
import tv.own.owntv.ui.stage.StagePopup
import tv.own.owntv.ui.theme.StageColors
import tv.own.owntv.ui.theme.mpx
import tv.own.owntv.ui.theme.stageText

/**
 * A source test while it runs (with [onStop]) and its outcome: whether the account answers, until
 * when it is valid and how many streams it may open at once; [onRetest] measures again.
 */
@Composable
internal fun SourceTestDialog(
    state: SourceTestUi,
    onDismiss: () -> Unit,
    onRetest: (() -> Unit)?,
    onStop: () -> Unit,
) {
    // Running and Measuring both count as running.
    val running = state !is SourceTestUi.Done
    // Used as a function from epoch milliseconds to text, for the expiry line below.
    val date = rememberBestDateFormatter("yMMMd")
    StagePopup(
        onDismiss = if (running) onStop else onDismiss,
        title = state.sourceName,
        eyebrow = stringResource(R.string.settings_sources_probe_title),
        width = 760.mpx,
        buttons = {
            if (running) {
                StageButton(stringResource(R.string.common_cancel), onStop, height = 56.mpx)
            } else {
                // Without onRetest, Done is the only button.
                onRetest?.let { StageButton(stringResource(R.string.settings_sources_retest), it, height = 56.mpx) }
                StageButton(stringResource(R.string.common_done), onDismiss, height = 56.mpx, primary = true)
            }
        },
    ) {
        // Builds plain strings first so that the same styling loop handles every state.
        val lines = when (state) {
            is SourceTestUi.Running -> listOf(stringResource(R.string.setup_testing))
            is SourceTestUi.Measuring -> listOf(
                stringResource(R.string.settings_sources_test_progress, state.progress.streams, state.progress.maxStreams),
            )
            is SourceTestUi.Done -> buildList {
                when (val result = state.result) {
                    is SourceTestResult.Ok -> {
                        // The expiry prefers the formatted expiryMs and falls back to expiryText;
                        // when both are null, no expiry line is added.
                        add(stringResource(R.string.settings_sources_test_ok))
                        (result.expiryMs?.let(date) ?: result.expiryText)?.let { add(stringResource(R.string.settings_sources_test_expires, it)) }
                    }
                    is SourceTestResult.Expired -> add(stringResource(R.string.settings_sources_test_expired))
                    // AuthFailed is an object, so it is matched by value rather than with is.
                    SourceTestResult.AuthFailed -> add(stringResource(R.string.sync_error_auth))
                    is SourceTestResult.Unreachable -> add(result.detail ?: stringResource(R.string.sync_error_unreachable))
                }
                // A null or unknown limit adds no line; atLeast switches to the "at least N"
                // wording for the same count.
                state.limit?.takeIf { it.isKnown }?.let {
                    add(stringResource(if (it.atLeast) R.string.settings_sources_test_limit_at_least else R.string.settings_sources_test_limit, it.streams))
                }
            }
        }
        // The first line is the status (22, weight 700, Text colour); later lines, such as expiry
        // and limit, are muted at 18/500.
        lines.forEachIndexed { i, line ->
            Text(line, color = if (i == 0) StageColors.Text else StageColors.Muted, style = stageText(if (i == 0) 22 else 18, if (i == 0) 700 else 500))
        }
    }
}
