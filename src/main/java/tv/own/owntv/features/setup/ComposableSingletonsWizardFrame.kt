/*
 * Keeps one shared column-scoped lambda that renders nothing, for slots needing content.
 */
package tv.own.owntv.features.setup

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

internal object ComposableSingletonsWizardFrame {
    // Empty content slot.
    val lambda1172962097: @Composable ColumnScope.() -> Unit = {}
}
