/*
 * Holds a single reusable composable that draws an ellipsis in dim stage color, styled by
 * stageText with arguments 18 and 700.
 */
package tv.own.owntv.features.setup

import androidx.compose.runtime.Composable
import androidx.tv.material3.Text

import tv.own.owntv.ui.theme.StageColors
import tv.own.owntv.ui.theme.stageText

internal object ComposableSingletonsRemoteSetupScreen {
    val lambda1909817104: @Composable () -> Unit = {
        val style = stageText(18, 700)
        Text(
            text = "…",
            color = StageColors.Dim,
            style = style,
        )
    }
}
