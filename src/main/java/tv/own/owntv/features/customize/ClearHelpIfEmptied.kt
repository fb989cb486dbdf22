package tv.own.owntv.features.customize

import tv.own.owntv.features.settings.SettingsPanelState

/**
 * Clears the page panel's help text once the list has been emptied.
 */
internal fun clearHelpIfEmptied(emptied: Boolean, pagePanel: SettingsPanelState?) {
    // A null pagePanel, or a list not emptied, leaves help text untouched.
    if (emptied) pagePanel?.help = null
}
