/*
 * Bundles a category key, context, search query, sort mode and customization state into one
 * LiveViewModel.Args value.
 */
package tv.own.owntv.features.live

import tv.own.owntv.core.live.LiveKey
import tv.own.owntv.core.settings.SettingsRepository

internal suspend fun channelArgs(
    key: LiveKey,
    c: LiveViewModel.Ctx,
    query: String,
    sort: SettingsRepository.SortMode,
    cs: LiveViewModel.CustState,
) = LiveViewModel.Args(key, c, query, sort, cs)
