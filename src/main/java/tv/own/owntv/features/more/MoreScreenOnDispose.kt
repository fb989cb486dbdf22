/*
 * On dispose, passes null to the optional entry hook; with no hook it does nothing.
 */
package tv.own.owntv.features.more

import androidx.compose.runtime.DisposableEffectResult

internal class MoreScreenOnDispose(private val onEntryHook: ((MoreItem?) -> Unit)?) : DisposableEffectResult {
        override fun dispose() {
            onEntryHook?.invoke(null)
        }
    }
