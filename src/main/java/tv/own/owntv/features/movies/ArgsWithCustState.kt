/*
 * Suspending two-argument function object that joins a MovieViewModel.Args and a CustState into
 * one Pair, args first.
 */
package tv.own.owntv.features.movies

internal class ArgsWithCustState :
    suspend (MovieViewModel.Args, MovieViewModel.CustState) -> Pair<MovieViewModel.Args, MovieViewModel.CustState> {
    override suspend fun invoke(
        args: MovieViewModel.Args,
        state: MovieViewModel.CustState,
    ): Pair<MovieViewModel.Args, MovieViewModel.CustState> =
        args to state
}
