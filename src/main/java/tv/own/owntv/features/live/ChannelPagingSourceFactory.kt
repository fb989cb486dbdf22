/*
 * Builds a channel paging source from the fixed key, context, query and sort each time it is
 * invoked.
 */
package tv.own.owntv.features.live

import androidx.paging.PagingSource
import tv.own.owntv.core.database.entity.ChannelEntity
import tv.own.owntv.core.live.LiveKey
import tv.own.owntv.core.settings.SettingsRepository

internal class ChannelPagingSourceFactory(
    private val model: LiveViewModel,
    private val key: LiveKey,
    private val c: LiveViewModel.Ctx,
    private val query: String,
    private val sort: SettingsRepository.SortMode,
) : () -> PagingSource<Int, ChannelEntity> {
    override fun invoke(): PagingSource<Int, ChannelEntity> {
        // Paging asks its factory for a new source after each invalidation, so every call goes
        // back to the model.
        return model.pagingSource(key, c, query, sort)
    }
}
