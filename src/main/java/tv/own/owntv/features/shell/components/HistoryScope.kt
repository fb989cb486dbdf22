/*
 * Lists the history scopes, each pairing a media type filter with a label string resource.
 */
package tv.own.owntv.features.shell.components

import tv.own.owntv.R
import tv.own.owntv.core.model.MediaType

internal enum class HistoryScope(val type: MediaType?, val labelRes: Int) {
    LIVE(MediaType.LIVE, R.string.settings_history_live),
    MOVIES(MediaType.MOVIE, R.string.settings_history_movies),
    SERIES(MediaType.SERIES, R.string.settings_history_series),
    /**
     * Only ALL has a null type.
     */
    ALL(null, R.string.settings_history_all),
}
