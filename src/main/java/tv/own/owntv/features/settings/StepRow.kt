/*
 * An editor row that steps an integer: OK, ◀ and ▶ all go through stepBy, which clamps to min..max
 * and reports only changed values, so pressing again at a bound does nothing.
 */
package tv.own.owntv.features.settings

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.tv.material3.Text
import tv.own.owntv.ui.stage.StageSurface
import tv.own.owntv.ui.theme.StageColors
import tv.own.owntv.ui.theme.mpx
import tv.own.owntv.ui.theme.stageAccent
import tv.own.owntv.ui.theme.stageText

/**
 * An editor row that steps [value] by [step] within [min]..[max]: ◀ ▶ step down and up, OK steps
 * up. [onChange] hears only values that differ from [value].
 */
@Composable
internal fun StepRow(label: String, value: Int, min: Int, max: Int, step: Int, onChange: (Int) -> Unit) {
    fun stepBy(direction: Int) {
        // With value 95, step 10 and max 100, ▶ gives 105, which is clamped to 100 and reported.
        // Pressing ▶ again gives 100 once more, which equals value and is not reported.
        val next = (value + direction * step).coerceIn(min, max)
        if (next != value) onChange(next)
    }
    StageSurface(
        onClick = { stepBy(1) },
        radius = 18.mpx,
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 62.mpx)
            .onPreviewKeyEvent { event ->
                val direction = settingStep(event.key) ?: return@onPreviewKeyEvent false
                // Keys other than left and right return false earlier and move focus. For left and
                // right only KeyDown steps, though KeyUp is consumed as well.
                if (event.type == KeyEventType.KeyDown) stepBy(direction)
                true
            },
        contentAlignment = Alignment.CenterStart,
    ) { focused ->
        Row(Modifier.fillMaxWidth().padding(horizontal = 20.mpx), verticalAlignment = Alignment.CenterVertically) {
            Text(label, Modifier.weight(1f), color = StageColors.Text, style = stageText(19, 600), maxLines = 1)
            // The current value is drawn between arrows and takes the accent colour while the row
            // is focused.
            Text("‹ $value ›", color = if (focused) stageAccent.accent else StageColors.Muted, style = stageText(19, 700))
        }
    }
}
