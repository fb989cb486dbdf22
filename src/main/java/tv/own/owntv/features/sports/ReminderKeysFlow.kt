package tv.own.owntv.features.sports

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import tv.own.owntv.core.database.entity.ReminderEntity

// Maps each list of reminders to the set of their reminder keys.
class ReminderKeysFlow(
    private val source: Flow<List<ReminderEntity>>,
) : Flow<Set<String>> {
    /**
     * Each upstream list becomes one set; an empty list yields an empty set.
     */
    override suspend fun collect(collector: FlowCollector<Set<String>>) = source.collect(ReminderKeysCollector(collector))
}
