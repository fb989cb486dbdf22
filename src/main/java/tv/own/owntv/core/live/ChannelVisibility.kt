package tv.own.owntv.core.live

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map
import tv.own.owntv.core.customize.CustomizeKeys
import tv.own.owntv.core.customize.SectionCustomizations
import tv.own.owntv.core.database.dao.ChannelDao
import tv.own.owntv.core.database.dao.CustomCategoryDao
import tv.own.owntv.core.database.entity.ChannelEntity
import tv.own.owntv.core.model.MediaType

/**
 * Whether [ch] shows in the list of [key]: not when the user hid it, and outside its own folder
 * not when its category is hidden.
 */
fun isChannelVisible(ch: ChannelEntity, cust: SectionCustomizations, hiddenCats: Set<Long>, key: LiveKey): Boolean {
    if (CustomizeKeys.channel(ch) in cust.hiddenItems) return false
    if (key is LiveKey.Folder && key.id == ch.categoryId) return true
    return ch.categoryId == null || ch.categoryId !in hiddenCats
}

/**
 * The count shown beside one rail row. All leaves out the channels of hidden categories; a
 * folder counts its channels, a custom category its members.
 */
fun liveCountFlow(
    key: LiveKey,
    profileId: Long,
    sourceIds: List<Long>,
    hiddenCats: Set<Long>,
    channelDao: ChannelDao,
    customCategoryDao: CustomCategoryDao,
): Flow<Int> {
    val ids = sourceIds.ifEmpty { listOf(-1L) }
    return when (key) {
        LiveKey.All -> combine(channelDao.countAll(ids), channelDao.observeCountsByCategory(ids)) { all, rows ->
            all - rows.filter { it.categoryId in hiddenCats }.sumOf { it.itemCount }
        }
        LiveKey.Favorites -> channelDao.countFavorites(profileId, ids)
        LiveKey.Recent -> channelDao.countHistory(profileId, ids)
        LiveKey.Catchup -> channelDao.observeCatchupCount(ids)
        is LiveKey.Folder -> channelDao.observeCountsByCategory(ids)
            .map { rows -> rows.firstOrNull { it.categoryId == key.id }?.itemCount ?: 0 }
        is LiveKey.Custom -> customCategoryDao.observeCountsByContexts(profileId, MediaType.LIVE, listOf(key.id), ids)
            .map { rows -> rows.firstOrNull()?.count ?: 0 }
    }
}
