/*
 * Adapts an Int collector to accept SportsConfig, forwarding calendarRefreshDays from each
 * received config as it stands, in arrival order.
 */
package tv.own.owntv.core.di

import kotlinx.coroutines.flow.FlowCollector
import tv.own.owntv.core.sports.SportsConfig

class CalendarRefreshDaysCollector(
    private val downstream: FlowCollector<Int>,
) : FlowCollector<SportsConfig> {
    override suspend fun emit(value: SportsConfig) {
        downstream.emit(value.calendarRefreshDays)
    }
}
