/*
 * Lets the user pick a whole number of days within minDays..maxDays. The same stepper is shown in
 * one of two places: inline when panelEditor takes it, otherwise inside a popup.
 */
package tv.own.owntv.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue

import tv.own.owntv.features.settings.PanelStepper
import tv.own.owntv.features.settings.panelEditor
import tv.own.owntv.ui.stage.StagePopup
import tv.own.owntv.ui.theme.mpx

@Composable
public fun DayStepperDialog(
  title: String,
  hint: String,
  initialDays: Int,
  minDays: Int,
  maxDays: Int,
  label: @Composable (Int) -> String,
  onConfirm: (Int) -> Unit,
  onDismiss: () -> Unit,
) {
  // The starting value is clamped too, so initialDays 45 with a range of 1..30 starts at 30.
  var days by remember { mutableIntStateOf(initialDays.coerceIn(minDays,
      maxDays)) }
  // Every step is clamped: from 30 with a max of 30, a step of +1 stays at 30. Confirm passes the
  // current days to onConfirm.
  val stepper: @Composable () -> Unit = {
    val valueText: String = label(days)

    val increase: (Int) -> Unit = {
      days = (days + it).coerceIn(minDays, maxDays)
    }

    val confirm: () -> Unit = { onConfirm(days) }

    PanelStepper(valueText,
        increase,
        null,
        confirm,
        enabled = true)
  }

  // panelEditor returns true when it has shown the stepper itself.
  if (panelEditor(onDismiss) { stepper() }) {
    return
  }

  StagePopup(onDismiss, title, body = hint, width = 760.mpx) { stepper() }
}
