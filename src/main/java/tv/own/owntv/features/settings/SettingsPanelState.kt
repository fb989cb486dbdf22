package tv.own.owntv.features.settings

import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.focus.FocusRequester

/** Observable state shared by the settings panels: the side card's help and the open editor. */
internal class SettingsPanelState {
    /** What the side card is showing; null when nothing is shown. */
    var help: SettingHelp? by mutableStateOf(null)

    /** The editor a pick-one setting opens; null when none is open. */
    var editor: PanelEditor? by mutableStateOf(null)

    /** Where focus goes back to when the editor closes. */
    var opener: FocusRequester? = null

    /** Empties the side card. */
    fun clear() {
        help = null
    }
}

/** The panel state of the settings page around; popups and other screens get null. */
internal val LocalSettingsPanel = compositionLocalOf<SettingsPanelState?> { null }
