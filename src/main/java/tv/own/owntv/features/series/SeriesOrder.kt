package tv.own.owntv.features.series

import tv.own.owntv.core.database.entity.SeriesEntity

// Pairs the context's profile id with the series.
internal fun seriesOrder(
    c: SeriesViewModel.Ctx,
    s: SeriesEntity,
): Pair<Long, SeriesEntity> = c.profileId to s
