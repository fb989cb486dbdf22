package tv.own.owntv.features.settings

import androidx.compose.runtime.Composable

/** The chip on the right of a settings row. */
internal sealed interface SettingValue {
    /**
     * Carries only display text, unlike Segmented, which keeps every option and the selected
     * index.
     */
    class Choice(val text: String) : SettingValue
    /**
     * Carries only the current position; the recommended position for some keys is in
     * SWITCH_RECOMMENDED.
     */
    class Switch(val on: Boolean) : SettingValue
    /** A saved value's text, and whether anything is saved at all. */
    class Saved(val text: String, val any: Boolean) : SettingValue
    /** Jumps somewhere, changes nothing: the chip names the destination. */
    class Opens(val text: String?) : SettingValue
    /** Several modes, one active; [selected] is the index into [options]. */
    class Segmented(val options: List<String>, val selected: Int) : SettingValue
    class Action(val text: String) : SettingValue
    class Stepper(val text: String) : SettingValue
    /** Arbitrary composable content shown in the row's value slot. */
    class Custom(val content: @Composable () -> Unit) : SettingValue
}
