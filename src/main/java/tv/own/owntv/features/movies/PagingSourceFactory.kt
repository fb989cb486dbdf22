/*
 * Builds a new paging source on each call by passing the stored args' key, context, query and sort
 * to the view model.
 */
package tv.own.owntv.features.movies

import androidx.paging.PagingSource
import tv.own.owntv.core.database.entity.MovieEntity

internal class PagingSourceFactory(
    private val model: MovieViewModel,
    private val args: MovieViewModel.Args,
) : () -> PagingSource<Int, MovieEntity> {
    override fun invoke(): PagingSource<Int, MovieEntity> =
        model.pagingSource(args.key, args.ctx, args.query, args.sort)
}
