/*
 * True if any rail item's key equals the folder; an empty list gives false.
 */
package tv.own.owntv.features.movies

import tv.own.owntv.core.live.LiveKey
import tv.own.owntv.features.live.LiveRailItem

fun revealMovieRailFilter(list: List<LiveRailItem>, folder: LiveKey.Folder): Boolean =
    list.any { it.key == folder }
