/*
 * Label, icon and click callback for a row action; equality compares all three.
 */
package tv.own.owntv.features.more

import tv.own.owntv.ui.components.OwnTVIcon

data class RowAction(val text: String, val icon: OwnTVIcon, val onClick: () -> Unit)
