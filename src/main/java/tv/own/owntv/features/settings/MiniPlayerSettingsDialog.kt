/*
 * Lets the user edit the mini player's size percentage and screen position. Both values are read
 * from SettingsViewModel flows, and every edit goes straight to its setters, so the shown values
 * change only when the flows emit. The content is built once as a form lambda. It is placed inside
 * panelEditor when that call returns true, and inside a StagePopup otherwise.
 */
package tv.own.owntv.features.settings

import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.em
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.tv.material3.Text
import kotlinx.coroutines.delay
import org.koin.compose.viewmodel.koinViewModel
import tv.own.owntv.R
import tv.own.owntv.core.player.MiniPlayerPosition
import tv.own.owntv.player.getLabelRes
import tv.own.owntv.ui.components.OwnTVIcon
import tv.own.owntv.ui.stage.StageButton
import tv.own.owntv.ui.stage.StageFocus
import tv.own.owntv.ui.stage.StageMenuChoice
import tv.own.owntv.ui.stage.StagePopup
import tv.own.owntv.ui.stage.StageSurface
import tv.own.owntv.ui.theme.StageColors
import tv.own.owntv.ui.theme.stageAccent
import tv.own.owntv.ui.theme.mpx
import tv.own.owntv.ui.theme.stageText
import tv.own.owntv.ui.components.trapAllFocusExit

@Composable
fun MiniPlayerSettingsDialog(onDismiss: () -> Unit) {
    val vm: SettingsViewModel = koinViewModel()
    // The key handler steps from this collected value, so each press starts from the size the flow
    // last emitted.
    val sizePct by vm.miniPlayerSizePct.collectAsStateWithLifecycle()
    val position by vm.miniPlayerPosition.collectAsStateWithLifecycle()

    // Keeping the content in a lambda lets either host render it. Its remember and LaunchedEffect
    // run wherever it is invoked. Focus is requested 80 ms after entry, and runCatching drops any
    // failure if the requester is not yet attached.
    val form: @Composable () -> Unit = {
        val first = remember { FocusRequester() }
        LaunchedEffect(Unit) { delay(80); runCatching { first.requestFocus() } }
        val label = stageText(14, 800, letterSpacing = 0.12.em)

        Column(Modifier.trapAllFocusExit().focusGroup()) {
            Text(stringResource(R.string.settings_size).uppercase(), modifier = Modifier.padding(start = 8.mpx, bottom = 6.mpx), color = StageColors.Dim, style = label)
            // onClick does nothing; this surface reacts only to left/right keys. Consuming those
            // keys on key up as well keeps the event from moving focus sideways.
            StageSurface(onClick = {}, radius = 18.mpx, modifier = Modifier.fillMaxWidth().height(72.mpx).focusRequester(first).onPreviewKeyEvent { ev ->
                // Left/right step the size by 5% on key down; both keys are consumed on every event.
                val d = when (ev.key) { Key.DirectionLeft -> -1; Key.DirectionRight -> 1; else -> 0 }
                // For example, 25 with Right gives 30, 50 with Right stays 50, and 10 with Left
                // stays 10, because of coerceIn(10, 50).
                if (d != 0 && ev.type == KeyEventType.KeyDown) vm.setMiniPlayerSize((sizePct + d * 5).coerceIn(10, 50)); d != 0
            }, focus = StageFocus.FX, contentAlignment = Alignment.Center) {
                Row(Modifier.fillMaxWidth().padding(horizontal = 22.mpx), verticalAlignment = Alignment.CenterVertically) {
                    // The same chevron rotated 180 degrees serves as the left arrow.
                    OwnTVIcon(OwnTVIcon.CHEVRON, StageColors.Muted, Modifier.size(24.mpx).graphicsLayer { rotationZ = 180f })
                    Text(stringResource(R.string.common_percent, sizePct), modifier = Modifier.weight(1f), color = stageAccent.accent, style = stageText(30, 800), textAlign = TextAlign.Center)
                    OwnTVIcon(OwnTVIcon.CHEVRON, StageColors.Muted, Modifier.size(24.mpx))
                }
            }
            Text(stringResource(R.string.settings_position).uppercase(), modifier = Modifier.padding(start = 8.mpx, top = 18.mpx, bottom = 2.mpx), color = StageColors.Dim, style = label)
            // Positions are shown as two rows of three choices.
            for (group in listOf(MiniPlayerPosition.entries.take(3), MiniPlayerPosition.entries.drop(3))) {
                // The labels keep enum order, so each index matches the same position in group.
                val labels = group.map { stringResource(getLabelRes(it)) }
                // indexOf returns -1 when the current position belongs to the other row.
                val idx = group.indexOf(position)
                // Maps the row-local index back to this row's enum entry.
                val onSel: (Int) -> Unit = { vm.setMiniPlayerPosition(group[it]) }
                StageMenuChoice(options = labels, selectedIndex = idx, onSelect = onSel)
            }
            Row(Modifier.fillMaxWidth().padding(top = 12.mpx), horizontalArrangement = Arrangement.spacedBy(12.mpx, Alignment.End)) {
                // Reset writes size 25 and MiniPlayerPosition.DEFAULT without closing the dialog.
                val reset: () -> Unit = { vm.setMiniPlayerSize(25); vm.setMiniPlayerPosition(MiniPlayerPosition.DEFAULT) }
                StageButton(stringResource(R.string.common_reset), onClick = reset, height = 52.mpx, fontSize = 18)
                // Done only dismisses, since every change has already gone to the view model.
                StageButton(stringResource(R.string.common_done), onClick = onDismiss, height = 52.mpx, fontSize = 18, primary = true)
            }
        }
    }
    // When panelEditor returns true, the form has been placed there and the popup below is
    // skipped.
    if (panelEditor(onDismiss) { form() }) return
    StagePopup(onDismiss = onDismiss, title = stringResource(R.string.settings_mini_player), body = stringResource(R.string.settings_mini_player_description), content = { form() })
}
