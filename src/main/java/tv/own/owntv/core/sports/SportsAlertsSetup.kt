package tv.own.owntv.core.sports

import android.content.Context

import tv.own.owntv.core.i18n.AppLocale
import tv.own.owntv.core.i18n.LocaleStore
import tv.own.owntv.core.reminder.ReminderManager
import tv.own.owntv.core.settings.SettingsRepository
import tv.own.owntv.core.sports.model.Match

/**
 * Turning the match alerts on, and adding a reminder for a match.
 *
 * Enabling flips the alerts switch in the profile's sports config and, when notifications can't be posted,
 * asks for the notification permission. Reminding prefers a channel reminder on the first watch option and
 * falls back to the scheduler's match alert when there is no channel or the reminder isn't added.
 */
public class SportsAlertsSetup(
    private val context: Context,
    private val settings: SettingsRepository,
    private val scheduler: MatchAlertScheduler,
    private val reminders: ReminderManager,
    private val notifications: MatchNotifications,
    private val localeStore: LocaleStore,
) {
    /**
     * The switch is saved before any permission prompt. When no permission hook is set, nothing is
     * asked.
     */
    public suspend fun enable(profileId: Long, on: Boolean) {
        settings.updateSportsConfig(profileId) { c -> c.copy(alerts = c.alerts.copy(enabled = on)) }
        // When notifications can't be posted, turning the alerts on is the moment to ask for permission.
        if (on && !notifications.canPost()) MatchAlertHost.requestNotificationPermission?.invoke()
    }

    /**
     * Returns true once the channel reminder is added. Otherwise it returns the scheduler's
     * result, passed the distinct option names.
     */
    public suspend fun remind(profileId: Long, match: Match, channels: List<WatchOption>, leadMinutes: Int): Boolean {
        // The reminder text comes from a context wrapped with the current app locale tag.
        val pair = MatchNotifications.pair(AppLocale.wrap(context, localeStore.currentTag.value), match)
        val preferred = channels.firstOrNull()
        // Only the first option is tried. Its reminder ends 150 minutes (9,000,000 ms) after the
        // match start.
        if (preferred != null && reminders.add(
                profileId,
                preferred.channel.id,
                preferred.facets.name,
                preferred.channel.epgChannelId,
                pair,
                match.startMs,
                match.startMs + MATCH_LENGTH_MS,
                leadMinutes,
            )
        ) return true
        // No channel, or the reminder wasn't added — fall back to the scheduler's match alert.
        return scheduler.remind(match, leadMinutes, channels.map { it.facets.name }.distinct())
    }

    private companion object {
        /**
         * How long a match is assumed to run, for the reminder's end time, in milliseconds.
         */
        const val MATCH_LENGTH_MS = 150L * 60_000L
    }
}
