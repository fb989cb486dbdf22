/*
 * Maps each of the six mini player positions shown in the when to its string resource; with no
 * else branch, the when must cover every position, so a new one needs its own label here.
 */
package tv.own.owntv.player

import androidx.annotation.StringRes
import tv.own.owntv.R
import tv.own.owntv.core.player.MiniPlayerPosition

/** The name shown for a mini player position. */
@StringRes
fun getLabelRes(position: MiniPlayerPosition): Int = when (position) {
    MiniPlayerPosition.TOP_START -> R.string.mini_player_top_start
    MiniPlayerPosition.TOP_CENTER -> R.string.mini_player_top_center
    MiniPlayerPosition.TOP_END -> R.string.mini_player_top_end
    MiniPlayerPosition.BOTTOM_START -> R.string.mini_player_bottom_start
    MiniPlayerPosition.BOTTOM_CENTER -> R.string.mini_player_bottom_center
    MiniPlayerPosition.BOTTOM_END -> R.string.mini_player_bottom_end
}
