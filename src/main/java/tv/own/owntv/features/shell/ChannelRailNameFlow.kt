/*
 * Exposes a stream of nullable ids as a stream of nullable names by collecting the wrapped flow
 * through a ChannelRailNameCollector holding the DAOs and pid.
 */
package tv.own.owntv.features.shell

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import tv.own.owntv.core.database.dao.CategoryDao
import tv.own.owntv.core.database.dao.ChannelDao
import tv.own.owntv.core.database.dao.ProfileDao

class ChannelRailNameFlow(
    private val flow: Flow<Long?>,
    private val channelDao: ChannelDao,
    private val pid: Long,
    private val profileDao: ProfileDao,
    private val categoryDao: CategoryDao,
) : Flow<String?> {

    /**
     * A fresh collector per collect call, so concurrent collectors share no state.
     */
    override suspend fun collect(collector: FlowCollector<String?>) = flow.collect(
        ChannelRailNameCollector(
            collector,
            channelDao,
            pid,
            profileDao,
            categoryDao
        )
    )
}
