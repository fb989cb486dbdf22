/*
 * Carries one pill's icon, fill flag, action and title texts, and click callback.
 */
package tv.own.owntv.features.shell.components

import tv.own.owntv.ui.components.OwnTVIcon

data class ContinuePill(
    val icon: OwnTVIcon,
    val iconFilled: Boolean,
    val action: String,
    val title: String,
    val onClick: () -> Unit,
)
