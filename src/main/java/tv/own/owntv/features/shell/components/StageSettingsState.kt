package tv.own.owntv.features.shell.components

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.focus.FocusRequester

/** The open settings dialog, if any, plus one [FocusRequester] per dialog. */
private class StageSettingsState {
    /**
     * Null means no dialog is open; as snapshot state, each change triggers recomposition.
     */
    var open: StageSettingsDialog? by mutableStateOf(null)
    /**
     * Built from every entry, so a lookup by any dialog always finds its requester.
     */
    val focus: Map<StageSettingsDialog, FocusRequester> =
        StageSettingsDialog.entries.associateWith { FocusRequester() }
}
