package tv.own.owntv.features.settings

import kotlinx.coroutines.flow.FlowCollector

/** Emits the number of channels with catch-up among [ids]. */
private suspend fun FlowCollector<Int>.emitCatchupChannelCount(
    ids: List<Long>,
    model: SettingsViewModel,
) {
    // An empty id list counts as zero without running the count query.
    emit(if (ids.isEmpty()) 0 else model.channelDao.countCatchup(ids))
}
