/*
 * Turns a time value into a stream of reminder key sets: a negative time emits one empty set.
 * Otherwise it observes reminders for that millisecond.
 */
package tv.own.owntv.features.sports

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

class ReminderTransform(
    private val viewModel: SportsViewModel,
) {
    suspend fun transform(collector: FlowCollector<Set<String>>, time: Number) {
        // toLong drops any fractional part of the Number.
        val nowMs = time.toLong()
        collector.emitAll(if (nowMs < 0) flowOf(emptySet()) else ReminderKeysFlow(viewModel.reminders.observe(nowMs)))
    }
}
