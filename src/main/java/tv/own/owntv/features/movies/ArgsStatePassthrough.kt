/*
 * Suspending function object that returns the given args-and-state pair unchanged; the
 * accompanying set of strings does not affect the result.
 */
package tv.own.owntv.features.movies

internal class ArgsStatePassthrough :
    suspend (Pair<MovieViewModel.Args, MovieViewModel.CustState>, Set<String>) -> Pair<MovieViewModel.Args, MovieViewModel.CustState> {
    override suspend fun invoke(
        pair: Pair<MovieViewModel.Args, MovieViewModel.CustState>,
        set: Set<String>,
    ): Pair<MovieViewModel.Args, MovieViewModel.CustState> =
        pair
}
