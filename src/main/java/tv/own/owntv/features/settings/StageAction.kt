package tv.own.owntv.features.settings

import tv.own.owntv.ui.components.OwnTVIcon

/** One action button belonging to a staged section. */
internal class StageAction(
    val icon: OwnTVIcon,
    val label: String,
    val onClick: () -> Unit,
    /** Optional long-press action. */
    val onLongClick: (() -> Unit)? = null,
    val danger: Boolean = false,
)
