/*
 * A root item with a label, icon and summary, identified by the RootItem key.
 */
package tv.own.owntv.features.shell.components

import tv.own.owntv.ui.components.OwnTVIcon

internal data class RootGroup(
    override val key: String,
    val label: String,
    val icon: OwnTVIcon,
    val summary: String,
) : RootItem
