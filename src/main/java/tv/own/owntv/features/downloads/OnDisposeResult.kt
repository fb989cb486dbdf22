package tv.own.owntv.features.downloads

import androidx.compose.runtime.DisposableEffectResult

/**
 * On dispose, hands null to the hook; a null hook makes dispose a no-op.
 */
internal class OnDisposeResult<T>(
    private val onEntryHook: ((T?) -> Unit)?,
) : DisposableEffectResult {
    override fun dispose() {
        // Clears the hook by handing it no entry
        onEntryHook?.invoke(null)
    }
}
