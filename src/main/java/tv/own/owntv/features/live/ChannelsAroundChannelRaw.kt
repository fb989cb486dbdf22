/*
 * Loads up to 2000 channels from the model's channel DAO, and picks the query by whether both the
 * category and pid are set.
 */
package tv.own.owntv.features.live

import tv.own.owntv.core.database.entity.ChannelEntity

internal class ChannelsAroundChannelRaw(
    private val catId: Long?,
    private val pid: Long?,
    private val model: LiveViewModel,
) {
    suspend fun invoke(): List<ChannelEntity> {
        return if (catId != null && pid != null) {
            model.channelDao.snapshotByCategoryManual(catId, pid, model.folderContextKeys.value[catId].orEmpty(), limit = 2000)
        } else {
            // Without both ids, an empty source list becomes listOf(-1L), so the query always gets
            // at least one id.
            model.channelDao.snapshotAll(model.ctx.value.sourceIds.ifEmpty { listOf(-1L) }, limit = 2000)
        }
    }
}
