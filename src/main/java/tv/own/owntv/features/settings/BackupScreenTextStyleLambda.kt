package tv.own.owntv.features.settings

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.tv.material3.Text
import tv.own.owntv.ui.theme.mpx
import tv.own.owntv.ui.theme.stageText

/**
 * Stage-styled text with a top padding, drawn in the given color.
 */
internal val BackupScreenTextStyleLambda: @Composable (text: String, color: Color) -> Unit = { text, color ->
    Text(
        text = text,
        style = stageText(17, 500),
        color = color,
        modifier = Modifier.padding(top = 20.mpx),
    )
}
