/*
 * Shows a guide-sync popup whose title, body, buttons and content all follow the current EpgSyncUi
 * state: a question, progress, success or failure. Callers move it between states by passing a new
 * state and learn the user's choice through onSync, onDismiss and the optional onBackground. After
 * each change of state kind, focus moves to the single button that carries the focus requester,
 * and a finished sync closes itself after a short pause.
 */
package tv.own.owntv.features.settings

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.res.stringResource
import androidx.tv.material3.Text
import kotlinx.coroutines.delay
import tv.own.owntv.R
import tv.own.owntv.ui.components.OwnTVIcon
import tv.own.owntv.ui.components.OwnTVSpinner
import tv.own.owntv.ui.components.displayText
import tv.own.owntv.ui.components.formatCount
import tv.own.owntv.ui.stage.StageButton
import tv.own.owntv.ui.stage.StagePopup
import tv.own.owntv.ui.theme.mpx
import tv.own.owntv.ui.theme.stageAccent
import tv.own.owntv.ui.theme.stageText

@Composable
internal fun EpgSyncDialog(
    state: EpgSyncUi,
    onSync: () -> Unit,
    onDismiss: () -> Unit,
    onBackground: (() -> Unit)? = null,
) {
    // Returning before remember and the effects means the focus requester and timers start fresh
    // each time the dialog is shown again.
    if (state is EpgSyncUi.Hidden) return
    val focus = remember { FocusRequester() }
    // The effect is keyed on the state's class, not the state itself, so a new Syncing count does
    // not refocus; only a change such as Ask to Syncing does.
    LaunchedEffect(state::class) {
        // While syncing without background support there is no button to focus.
        if (state is EpgSyncUi.Syncing && onBackground == null) return@LaunchedEffect
        // The pause lets the newly composed button attach the requester, and runCatching absorbs
        // the failure if focus cannot be requested.
        delay(80)
        runCatching { focus.requestFocus() }
    }
    if (state is EpgSyncUi.Done) {
        // A Unit key keeps the 1800 ms timer from restarting on recompositions while Done stays
        // shown.
        LaunchedEffect(Unit) {
            delay(1800)
            onDismiss()
        }
    }
    stageText(18, 400)
    StagePopup(
        onDismiss = onDismiss,
        title = when (state) {
            is EpgSyncUi.Ask -> stringResource(R.string.settings_sync_guide_question)
            is EpgSyncUi.Syncing -> stringResource(R.string.settings_syncing_guide)
            is EpgSyncUi.Done -> stringResource(R.string.settings_guide_synced)
            is EpgSyncUi.Failed -> stringResource(R.string.settings_guide_sync_failed)
            // This branch is never reached after the early return, but the when still needs it to
            // cover every state.
            EpgSyncUi.Hidden -> null
        },
        body = when (state) {
            is EpgSyncUi.Ask -> stringResource(R.string.settings_sync_guide_description, state.sourceName)
            is EpgSyncUi.Failed -> state.failure.displayText()
            else -> null
        },
        width = 760.mpx,
        dismissOnBackPress = state !is EpgSyncUi.Syncing,
        buttons = {
            when (state) {
                is EpgSyncUi.Ask -> {
                    StageButton(stringResource(R.string.settings_not_now), onDismiss, height = 56.mpx, fontSize = 19)
                    // Only the primary button takes the requester, so initial focus lands on Sync
                    // now rather than Not now.
                    StageButton(stringResource(R.string.settings_sync_now), onSync, Modifier.focusRequester(focus), height = 56.mpx, fontSize = 19, primary = true)
                }
                is EpgSyncUi.Syncing -> {
                    // Without background support no button is shown, so nothing can take focus.
                    if (onBackground != null) {
                        StageButton(
                            label = stringResource(R.string.settings_run_background),
                            onClick = onBackground,
                            modifier = Modifier.focusRequester(focus),
                            icon = OwnTVIcon.PLAY,
                            height = 56.mpx,
                            fontSize = 19,
                        )
                    }
                }
                is EpgSyncUi.Done -> {
                    StageButton(stringResource(R.string.common_done), onDismiss, Modifier.focusRequester(focus), height = 56.mpx, fontSize = 19, primary = true)
                }
                is EpgSyncUi.Failed -> {
                    StageButton(stringResource(R.string.content_close), onDismiss, Modifier.focusRequester(focus), height = 56.mpx, fontSize = 19, primary = true)
                }
                EpgSyncUi.Hidden -> Unit
            }
        },
    ) {
        if (state is EpgSyncUi.Syncing) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                OwnTVSpinner(size = 36)
                Spacer(Modifier.width(20.mpx))
                // A count of 0 shows the connecting text, while a count such as 1200 is shown
                // through formatCount.
                val line = if (state.count > 0) formatCount(state.count)
                else stringResource(R.string.settings_connecting)
                Text(line, style = stageText(36, 800), color = stageAccent.accent)
            }
        }
    }
}
