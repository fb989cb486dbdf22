/*
 * Lists the fixed states a calendar month can be in; only Offline carries a value.
 */
package tv.own.owntv.core.sports

sealed interface CalendarStatus {
    data object Ready : CalendarStatus
    data object Loading : CalendarStatus
    data object Failed : CalendarStatus
    data class Offline(val savedAt: Long) : CalendarStatus
}
