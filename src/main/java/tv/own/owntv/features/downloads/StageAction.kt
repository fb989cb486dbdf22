package tv.own.owntv.features.downloads

import tv.own.owntv.ui.components.OwnTVIcon

/** An action with a label, an icon and a click handler. */
data class StageAction(val text: String, val icon: OwnTVIcon, val onClick: () -> Unit)
