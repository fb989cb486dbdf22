/*
 * Adapts a collector of key sets to take reminder lists, casting each item to ReminderEntity and
 * emitting the set of reminder keys.
 */
package tv.own.owntv.features.sports

import kotlinx.coroutines.flow.FlowCollector
import tv.own.owntv.core.database.entity.ReminderEntity

class ReminderKeysCollector<T>(
    private val downstream: FlowCollector<Set<String>>,
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        val reminders = value as List<*>
        // Reminders with the same start and title give one key, since toSet drops duplicates.
        downstream.emit(reminders.map { (it as ReminderEntity) }
            .map { SportsViewModel.reminderKey(it.startMs, it.title) }
            .toSet())
    }
}
