/*
 * Suspends until the model's rail items first contain the folder, then returns that list; it keeps
 * waiting while none match.
 */
package tv.own.owntv.features.movies

import kotlinx.coroutines.flow.first

import tv.own.owntv.core.live.LiveKey
import tv.own.owntv.features.live.LiveRailItem

suspend fun revealMovieInRail(model: MovieViewModel, folder: LiveKey.Folder): List<LiveRailItem> =
    model.railItems.first { list -> list.any { it.key == folder } }
