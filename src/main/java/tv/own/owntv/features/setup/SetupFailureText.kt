/*
 * Resolves a setup failure's display text during composition, using the current context's
 * resources.
 */
package tv.own.owntv.features.setup

import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import tv.own.owntv.core.setup.SourceImporter
import tv.own.owntv.core.setup.displayText

@Composable
internal fun SourceImporter.SetupFailure.displayText(): String {
    val resources = LocalContext.current.resources
    // Passes them to the overload that takes resources.
    return displayText(resources)
}
