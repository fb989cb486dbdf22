package tv.own.owntv.core.settings

import tv.own.owntv.core.sports.Played
import tv.own.owntv.core.sports.SportsConfig

/** Sanitising rules for settings read back from storage or a backup file. */
object SettingsImportRules {
    private val LIVE_REFRESH_CHOICES = listOf(30, 60, 90, 120)

    /** Trimmed, non-blank, first occurrence kept, order kept. */
    fun sportsLeagues(keys: List<String>): List<String> =
        keys.map { it.trim() }.filter { it.isNotEmpty() }.distinct()

    /** Upper-cased codes of exactly [length] letters. */
    fun sportsCodes(codes: List<String>, length: Int): Set<String> =
        codes.map { it.trim().uppercase() }
            .filter { c -> c.length == length && c.all { it in 'A'..'Z' } }
            .toCollection(linkedSetOf())

    /** Source ids are positive. */
    fun sportsSources(ids: List<Long>): Set<Long> = ids.filter { it > 0 }.toCollection(linkedSetOf())

    fun sportsLiveRefresh(seconds: Int): Int = if (seconds in LIVE_REFRESH_CHOICES) seconds else 30

    fun sportsReminderLead(minutes: Int): Int =
        if (minutes in SportsConfig.REMINDER_LEAD_CHOICES) minutes else SportsConfig.DEFAULT_REMINDER_LEAD_MINUTES

    fun sportsCalendarRefresh(days: Int): Int =
        if (days in SportsConfig.CALENDAR_REFRESH_CHOICES) days else SportsConfig.DEFAULT_CALENDAR_REFRESH_DAYS

    /** Blank keys and non-positive counts dropped; the [SportsConfig.MAX_PLAYED] most played kept. */
    fun sportsPlayed(played: Map<String, Played>): Map<String, Played> =
        played.filter { (k, p) -> k.isNotBlank() && p.count > 0 }
            .entries.sortedByDescending { it.value.count }
            .take(SportsConfig.MAX_PLAYED)
            .associate { it.key to it.value }
}
