/*
 * Keeps two parameterless composable lambdas as single shared instances for the customize-items
 * screen. One shows the span help block, and the other shows a dimmed one-line label for hidden
 * items.
 */
package tv.own.owntv.features.customize

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.tv.material3.Text
import tv.own.owntv.R
import tv.own.owntv.features.settings.SpanHelpBlock
import tv.own.owntv.ui.theme.StageColors
import tv.own.owntv.ui.theme.stageText

/**
 * Shared composable lambdas used by the customize-items screen.
 */
internal object ComposableSingletonsCustomizeItemsScreen {
    internal val lambda_36715116: @Composable () -> Unit = {
        SpanHelpBlock()
    }
    /**
     * The label is cut to one line with an ellipsis, so a long translated string cannot wrap and
     * push the layout.
     */
    internal val lambda2084935719: @Composable () -> Unit = {
        Text(
            text = stringResource(R.string.settings_customize_hidden),
            style = stageText(18, 700),
            color = StageColors.Dim,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}
