package tv.own.owntv.features.more

import tv.own.owntv.ui.components.OwnTVIcon

/**
 * A settings group card: icon, name and summary string resources, and an
 * optional count.
 */
internal data class SettingsGroupCard(
    val icon: OwnTVIcon,
    val nameRes: Int,
    val summaryRes: Int,
    /** Optional count; null when there is none. */
    val count: Int?,
)
