/*
 * Keeps a panel's title info steady by merging each new candidate into the process-wide snapshot
 * stored for its key.
 */
package tv.own.owntv.features.panel

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import tv.own.owntv.features.shell.components.VodTitleInfo

@Composable
fun rememberStablePanelTitle(key: String?, candidate: VodTitleInfo?): VodTitleInfo? {
    // The merge reruns only when key or candidate changes. A null key or candidate yields null.
    return remember(key, candidate) {
        PanelTitleSnapshots.merge(key, candidate)
    }
}
