/*
 * Maps a SportsConfig flow to its calendarRefreshDays values; every collect call collects upstream
 * anew through CalendarRefreshDaysCollector, keeping order.
 */
package tv.own.owntv.core.di

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import tv.own.owntv.core.sports.SportsConfig

class CalendarRefreshDaysFlow(val upstream: Flow<SportsConfig>) : Flow<Int> {
    override suspend fun collect(collector: FlowCollector<Int>) {
        upstream.collect(CalendarRefreshDaysCollector(collector))
    }
}
