package tv.own.owntv.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.tv.material3.Text
import tv.own.owntv.features.settings.PanelStepper
import tv.own.owntv.features.settings.panelEditor
import tv.own.owntv.ui.stage.StagePopup
import tv.own.owntv.ui.theme.StageColors
import tv.own.owntv.ui.theme.mpx
import tv.own.owntv.ui.theme.stageText

/**
 * Numeric editor: a stepper row ( − / value / + ) with an optional suffix
 * line and a warning box once [warnAbove] is crossed. Shown inside the
 * settings panel editor when one is active, otherwise in a [StagePopup].
 */
@Composable
fun NumberInputDialog(
    title: String,
    value: Int,
    min: Int = 1,
    max: Int,
    step: Int = 1,
    warnAbove: Int? = null,
    warningText: String? = null,
    suffix: String = "",
    fieldLabel: String? = null,
    onSet: (Int) -> Unit,
    onReset: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Warns only when both a threshold and a text are given, and only strictly above it: with
    // warnAbove = 4, a value of 5 warns but 4 does not.
    val warn = warnAbove != null && value > warnAbove && warningText != null

    // Content = stepper row + optional suffix / warning box beneath it.
    val body: @Composable () -> Unit = {
        val adjust: (Int) -> Unit = remember(onSet, value, step, min, max) {
            { dir: Int -> onSet((value + dir * step).coerceIn(min, max)) }
        }
        PanelStepper(
            value = value.toString(),
            onAdjust = adjust,
            onReset = onReset,
            onDismiss = onDismiss,
            // Suffix and warning are drawn directly under the field line.
            fieldHelp = if (!warn && suffix.isBlank()) {
                // With no suffix and no warning, the stepper gets no helper content at all.
                null
            } else {
                {
                    Column(modifier = Modifier.fillMaxWidth()) {
                        // A blank suffix, such as only spaces, is treated as absent.
                        if (suffix.isNotBlank()) {
                            Text(
                                suffix,
                                color = StageColors.Muted,
                                style = stageText(15, 600),
                            )
                        }
                        // A warning box can appear without a suffix line; its top padding still
                        // separates it from the field.
                        if (warn) {
                            // The elvis is needed because the compiler cannot infer from the
                            // Boolean that warningText is non-null.
                            Text(
                                warningText ?: "",
                                modifier = Modifier
                                    .padding(top = 8.mpx)
                                    .fillMaxWidth()
                                    .background(
                                        StageColors.Warn.copy(alpha = 0.12f),
                                        RoundedCornerShape(14.mpx),
                                    )
                                    .padding(horizontal = 16.mpx, vertical = 10.mpx),
                                color = StageColors.Warn,
                                style = stageText(15, 600),
                            )
                        }
                    }
                }
            },
        )
    }

    // When a settings panel editor hosts us, render there and stop.
    if (panelEditor(onDismiss) { body() }) return

    // Reached only when no panel editor took the body.
    StagePopup(
        onDismiss,
        title,
        body = fieldLabel,
    ) {
        body()
    }
}
