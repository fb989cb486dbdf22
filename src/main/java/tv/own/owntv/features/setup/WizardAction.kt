/*
 * Describes a labelled, clickable action with an optional focus requester, enabled by default.
 */
package tv.own.owntv.features.setup

import androidx.compose.ui.focus.FocusRequester

internal class WizardAction(
    val label: String,
    val onClick: () -> Unit,
    val focus: FocusRequester? = null,
    val enabled: Boolean = true,
)
