/*
 * Holds one shared composable lambda rendering GlassBackgroundPreview, so callers reuse the same
 * instance.
 */
package tv.own.owntv.features.shell.components

import androidx.compose.runtime.Composable

internal object GlassEffectPageSingletons {
    val lambda_1: @Composable (() -> Unit) = { GlassBackgroundPreview() }
}
