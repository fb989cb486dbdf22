/*
 * Supplies the inner content of two stage slots: a row header that pushes a pin hint to the far
 * end, and a search entry whose icon and label turn from dim to full text colour when focused.
 * Both are extension composables, so callers must place them inside a Row or a Box. All sizes use
 * the mpx unit.
 */
package tv.own.owntv.features.more

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.tv.material3.Text
import tv.own.owntv.R
import tv.own.owntv.ui.components.OwnTVIcon
import tv.own.owntv.ui.theme.StageColors
import tv.own.owntv.ui.theme.mpx
import tv.own.owntv.ui.theme.stageText

@Composable
private fun EmptyRowScopeContent(scope: RowScope) {}

@Composable
private fun EmptyFocusedContent(focused: Boolean) {}

@Composable
internal fun RowScope.PageHeadContent() {
    // The weighted spacer takes all free width, so the hint sits at the row's end.
    Spacer(Modifier.weight(1f))
    // One line with an ellipsis keeps a long localised hint from growing the header's height.
    Text(
        stringResource(R.string.more_settings_pin_hint),
        color = StageColors.Muted,
        style = stageText(17, 500),
        maxLines = 1,
        overflow = TextOverflow.Ellipsis
    )
}

@Composable
internal fun BoxScope.StageSurfaceContent(focused: Boolean) {
    Row(
        Modifier.padding(horizontal = 20.mpx),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(14.mpx)
    ) {
        // Focus decides the foreground for the icon, and the label repeats the same choice inline.
        val fc = if (focused) StageColors.Text else StageColors.Dim
        OwnTVIcon(OwnTVIcon.SEARCH, fc, Modifier.size(19.mpx))
        Text(
            stringResource(R.string.more_settings_search),
            color = if (focused) StageColors.Text else StageColors.Dim,
            style = stageText(19, 500),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
    }
}
