/*
 * Bundles an icon, title, single text line and click handler.
 */
package tv.own.owntv.features.setup

import tv.own.owntv.ui.components.OwnTVIcon

internal class WizardCard(
    val icon: OwnTVIcon,
    val title: String,
    val line: String,
    val onClick: () -> Unit,
)
