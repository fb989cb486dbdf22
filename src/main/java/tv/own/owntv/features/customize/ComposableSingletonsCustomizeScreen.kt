/*
 * Keeps three composable lambdas as single shared instances for the customize screen: the span
 * help block, a dimmed one-line hidden label, and a note that runs in a lazy list item.
 */
package tv.own.owntv.features.customize

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.tv.material3.Text
import tv.own.owntv.R
import tv.own.owntv.features.settings.SpanHelpBlock
import tv.own.owntv.features.settings.StageSettingsNote
import tv.own.owntv.ui.theme.StageColors
import tv.own.owntv.ui.theme.stageText

/**
 * Shared composable lambdas used by the customize screen.
 */
internal object ComposableSingletonsCustomizeScreen {
    internal val lambda_459914186: @Composable () -> Unit = {
        SpanHelpBlock()
    }
    /**
     * Same text and styling as the hidden label in the customize-items screen, so a change here
     * should be mirrored there.
     */
    internal val lambda740029153: @Composable () -> Unit = {
        Text(
            text = stringResource(R.string.settings_customize_hidden),
            style = stageText(18, 700),
            color = StageColors.Dim,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
    /**
     * Declared on LazyItemScope, so it can be passed directly as a lazy list item's content; shows
     * the customize-empty string as a settings note with null as its second argument.
     */
    internal val lambda391190589: @Composable LazyItemScope.() -> Unit = {
        StageSettingsNote(stringResource(R.string.settings_customize_empty), null)
    }
}
