/*
 * Suspending five-argument function object that packs a live key, movie context, search query and
 * sort mode into a MovieViewModel.Args; the trailing Int is not used.
 */
package tv.own.owntv.features.movies

import tv.own.owntv.core.live.LiveKey
import tv.own.owntv.core.settings.SettingsRepository

internal class ArgsFactory :
    suspend (LiveKey, MovieViewModel.Ctx, String, SettingsRepository.SortMode, Int) -> MovieViewModel.Args {
    override suspend fun invoke(
        key: LiveKey,
        c: MovieViewModel.Ctx,
        query: String,
        sort: SettingsRepository.SortMode,
        i: Int,
    ): MovieViewModel.Args =
        MovieViewModel.Args(key, c, query, sort)
}
