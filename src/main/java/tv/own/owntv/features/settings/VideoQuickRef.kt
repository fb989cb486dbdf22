/*
 * Immutable entry pairing a key and section number with an icon, title resource and optional
 * description.
 */
package tv.own.owntv.features.settings

import androidx.annotation.StringRes
import tv.own.owntv.ui.components.OwnTVIcon

internal data class VideoQuickRef(
    val key: String,
    val section: Int,
    val icon: OwnTVIcon,
    @StringRes val titleRes: Int,
    @StringRes val descRes: Int? = null,
)
