package tv.own.owntv.features.shell

import kotlinx.coroutines.flow.FlowCollector
import tv.own.owntv.core.content.AdultCategoryClassifier
import tv.own.owntv.core.database.dao.CategoryDao
import tv.own.owntv.core.database.dao.ChannelDao
import tv.own.owntv.core.database.dao.ProfileDao

/** Name of the last watched channel, only if the profile may see it; null otherwise. */
class ChannelRailNameCollector(
    private val collector: FlowCollector<String?>,
    private val channelDao: ChannelDao,
    private val pid: Long,
    private val profileDao: ProfileDao,
    private val categoryDao: CategoryDao,
) : FlowCollector<Long?> {
    override suspend fun emit(value: Long?) {
        val name = value?.let { channelDao.getById(it) }
            ?.takeIf { detailsAllowed(pid, profileDao, categoryDao, it.categoryId) }
            ?.name
        collector.emit(name)
    }
}

/** A rail detail may name an item unless the profile is a Kids one and the item's category is adult. */
internal suspend fun detailsAllowed(pid: Long, profileDao: ProfileDao, categoryDao: CategoryDao, categoryId: Long?): Boolean {
    if (profileDao.getById(pid)?.isKids != true) return true
    val category = categoryId?.let { categoryDao.getById(it) } ?: return true
    return !AdultCategoryClassifier.isAdult(category.name)
}
