/*
 * Holds one shared column-scoped content lambda that shows FirstRunLanguageSelector, attaching the
 * requester from rememberFirstFocus so focus requests on it land on the selector.
 */
package tv.own.owntv.features.setup

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.focusRequester

import tv.own.owntv.features.settings.FirstRunLanguageSelector

internal object ComposableSingletonsSetupWizard {
    val lambda1306654149: @Composable ColumnScope.() -> Unit = {
        FirstRunLanguageSelector(
            Modifier.focusRequester(rememberFirstFocus()),
        )
    }
}
