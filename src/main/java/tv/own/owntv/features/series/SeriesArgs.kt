package tv.own.owntv.features.series

import tv.own.owntv.core.live.LiveKey
import tv.own.owntv.core.settings.SettingsRepository

// Bundles the current list inputs (scope, context, search query, sort) into one Args value.
internal fun seriesArgs(key: LiveKey, ctx: SeriesViewModel.Ctx, query: String, sort: SettingsRepository.SortMode) =
    SeriesViewModel.Args(key, ctx, query, sort)
