/*
 * Holds the developer page, which has one switch row. The row's on/off state is kept in local
 * Compose state, seeded from CoreBuildInfo.devTools. Each click flips the local state and writes
 * the new value back to that global flag, so the row redraws and the flag changes together.
 */
package tv.own.owntv.features.settings

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import tv.own.owntv.R
import tv.own.owntv.core.CoreBuildInfo
import tv.own.owntv.ui.components.OwnTVIcon

/** The developer page of the More hub: switches the timing logs of the core readers on and off for this run. */
@Composable
fun DeveloperScreen(onBack: () -> Unit, modifier: Modifier = Modifier) {
    // Seeded once when the page enters composition; after that this local state is what redraws
    // the switch, and CoreBuildInfo is only written to.
    var devTools by remember { mutableStateOf(CoreBuildInfo.devTools) }
    StageFullPage(listOf(stringResource(R.string.settings_group_app)), stringResource(R.string.settings_developer), null, onBack, modifier) {
        val title = stringResource(R.string.settings_developer_tools)
        // The same switch value feeds the row and its help hints, so both show the same state.
        val value = SettingValue.Switch(devTools)
        // The click sets the local state first and then copies it to the flag, so the two never
        // differ once the click has run.
        StageSettingRow(
            icon = OwnTVIcon.INFO,
            title = title,
            line = stringResource(R.string.settings_developer_tools_description),
            value = value,
            onClick = { devTools = !devTools; CoreBuildInfo.devTools = devTools },
            help = SettingHelp(title, stringResource(R.string.settings_developer_tools_description), hints = settingHints(value, false)),
        )
    }
}
