package tv.own.owntv.features.settings

import androidx.compose.runtime.DisposableEffectResult

/** Clears the panel's editor on dispose, but only if it is still owned by [token]. */
internal class PanelEditorOwnerDisposable(
    private val panel: SettingsPanelState,
    private val token: Any
) : DisposableEffectResult {
    override fun dispose() {
        // Identity check: an editor installed by a different owner outlives this disposal, so a
        // stale effect cannot clear it.
        if (panel.editor?.owner === token) panel.editor = null
    }
}
