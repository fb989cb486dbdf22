package tv.own.owntv.features.series

import androidx.paging.PagingSource
import tv.own.owntv.core.database.entity.SeriesEntity

// PagingSource factory for the given list args.
internal fun pagingSourceFactory(model: SeriesViewModel, args: SeriesViewModel.Args): () -> PagingSource<Int, SeriesEntity> =
    { model.pagingSource(args.key, args.ctx, args.query, args.sort) }
