/*
 * Renders a fixed-height pill for every BackupManager.Section entry inside the caller's FlowRow,
 * so the FlowRow handles wrapping. Each pill shows the same accent check icon and the section's
 * localized label. The rows take no parameters and keep no state.
 */
package tv.own.owntv.features.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.tv.material3.Text
import tv.own.owntv.core.backup.BackupManager
import tv.own.owntv.ui.components.OwnTVIcon
import tv.own.owntv.ui.theme.StageColors
import tv.own.owntv.ui.theme.mpx
import tv.own.owntv.ui.theme.stageAccent
import tv.own.owntv.ui.theme.stageText

@Composable
internal fun FlowRowScope.BackupSectionRows() {
    // Rows follow the enum's declaration order, so adding an entry adds a pill without other
    // changes here.
    BackupManager.Section.entries.forEach { section ->
        Row(
            modifier = Modifier
                .height(44.mpx)
                .background(StageColors.ControlFill, RoundedCornerShape(15.mpx))
                .padding(horizontal = 16.mpx),
            horizontalArrangement = Arrangement.spacedBy(9.mpx),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            OwnTVIcon(OwnTVIcon.CHECK, stageAccent.accent, Modifier.size(18.mpx))
            // The string resource is looked up per entry through sectionLabelRes.
            val label = stringResource(sectionLabelRes(section))
            // A single ellipsized line keeps long translations from growing past the 44.mpx row
            // height.
            Text(label, color = StageColors.Text, style = stageText(16, 700), maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
    }
}
