/*
 * Builds and posts sports notifications in the user's chosen app language, creating the three
 * channels before every post or build. Goal-style alerts and kickoff reminders are posted under
 * one tag, with ids hashed from the match key plus the alert kind and score, or plus a fixed
 * reminder suffix. The live card is only built and returned, so its caller posts it and checks
 * permission. Every card opens the launcher with the match key attached. Callers should check
 * feature toggles before calling, since only the permission is checked here.
 */
package tv.own.owntv.core.sports

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import tv.own.owntv.core.R
import tv.own.owntv.core.brand.AppIconSwitcher
import tv.own.owntv.core.i18n.AppLocale
import tv.own.owntv.core.i18n.LocaleStore
import tv.own.owntv.core.sports.model.Match
import tv.own.owntv.core.sports.model.MatchState

/**
 * Renders match alerts as Android notifications:
 *
 * - **Goal / score alerts** (`owntv_sports_goals`): a heads-up card per alert.
 * - **The live card** (`owntv_sports_live`): built silent with
 *   `setOnlyAlertOnce`, ongoing while the match is underway.
 * - **Kickoff reminders** (`owntv_sports_reminders`).
 *
 * Channels are created and `POST_NOTIFICATIONS` is checked before posting.
 */
class MatchNotifications(
    private val context: Context,
    private val localeStore: LocaleStore,
) {
    /**
     * Reads the locale tag on every call, so text follows the language in effect when a card is
     * built, not when this object was created.
     */
    private fun localized(): Context =
        AppLocale.wrap(context, localeStore.currentTag.value)

    /**
     * The hard gate — `POST_NOTIFICATIONS` on API 33+. Feature toggles are
     * not checked here; the call sites own that decision.
     */
    fun canPost(): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
                ContextCompat.checkSelfPermission(
                    context, Manifest.permission.POST_NOTIFICATIONS
                ) == PackageManager.PERMISSION_GRANTED

    /**
     * Takes the already localized context so channel names match the card text. Re-creating an
     * existing channel id only updates its name, so calling this before every post is harmless. It
     * returns quietly when no manager is available.
     */
    fun ensureChannels(l: Context = localized()) {
        val manager = context.getSystemService(NotificationManager::class.java) ?: return
        manager.createNotificationChannels(
            listOf(
                NotificationChannel(
                    CHANNEL_GOALS,
                    l.getString(R.string.sports_channel_goal_alerts),
                    NotificationManager.IMPORTANCE_HIGH
                ),
                NotificationChannel(
                    CHANNEL_LIVE,
                    l.getString(R.string.sports_channel_live_match),
                    NotificationManager.IMPORTANCE_LOW
                ).apply { setShowBadge(false) },
                NotificationChannel(
                    CHANNEL_REMINDERS,
                    l.getString(R.string.sports_channel_match_reminders),
                    NotificationManager.IMPORTANCE_DEFAULT
                )
            )
        )
    }

    /** Posts one heads-up card per alert. No-op without permission. */
    fun post(alerts: List<MatchAlert>) {
        // An empty list returns before the locale is resolved or the channels are touched.
        if (alerts.isEmpty() || !canPost()) return
        val l = localized()
        // On API 26 and later a notification posted to a channel that does not exist is not shown,
        // so the channels are created first.
        ensureChannels(l)
        val manager = context.getSystemService(NotificationManager::class.java) ?: return
        alerts.forEach { alert ->
            val match = alert.match
            // With fewer than two competitors, both the score line and the pair fall back to the
            // match title.
            val score = scoreLine(l, match)
            val pair = pair(l, match)
            val title = when (alert.kind) {
                MatchAlert.Kind.GOAL -> l.getString(R.string.sports_alert_goal, score)
                MatchAlert.Kind.WICKET -> l.getString(R.string.sports_alert_wicket, score)
                MatchAlert.Kind.RED_CARD ->
                    l.getString(R.string.sports_alert_red_card, score)

                MatchAlert.Kind.HALF_TIME ->
                    l.getString(R.string.sports_alert_half_time, score)

                MatchAlert.Kind.FULL_TIME ->
                    l.getString(R.string.sports_alert_full_time, score)

                MatchAlert.Kind.KICKOFF -> l.getString(R.string.sports_alert_kickoff, pair)
                // One kind covers both postponement and cancellation; the match's current state
                // picks the wording.
                MatchAlert.Kind.POSTPONED -> l.getString(
                    if (match.state == MatchState.CANCELLED)
                        R.string.sports_alert_cancelled
                    else R.string.sports_alert_postponed,
                    pair
                )

                MatchAlert.Kind.CORRECTED ->
                    l.getString(R.string.sports_alert_corrected, score)
            }
            // Joins the player and the clock with a space and drops a blank clock. For example,
            // player "Kane" and clock "67'" give "Kane 67'". With neither, the text is just the
            // league name.
            val who = listOfNotNull(alert.player, match.clock?.display?.takeIf { it.isNotBlank() })
                .joinToString(" ")
            val text = if (who.isEmpty()) match.leagueName
            else l.getString(R.string.sports_alert_detail, who, match.leagueName)
            // Grouping by match key bundles all cards for one match together.
            val n = NotificationCompat.Builder(context, CHANNEL_GOALS)
                .setSmallIcon(R.drawable.owntv_notification)
                .setContentTitle(title)
                .setContentText(text)
                .setCategory(NotificationCompat.CATEGORY_EVENT)
                .setAutoCancel(true)
                .setContentIntent(openMatch(match))
                .setGroup(match.key)
                .build()
            // The score is part of the id, so a goal at 2-1 and then at 3-1 gives two cards. A
            // repeat of the same kind at the same score replaces the earlier card. The score text
            // is localized, so the id also depends on the language.
            notify(manager, (match.key + "#" + alert.kind + "#" + score).hashCode(), n)
        }
    }

    /**
     * Posts a kickoff reminder for one match, stating how far away it is.
     */
    fun postReminder(match: Match, leadMinutes: Int, channelNames: List<String>) {
        if (!canPost()) return
        val l = localized()
        ensureChannels(l)
        val manager = context.getSystemService(NotificationManager::class.java) ?: return
        // With no channel names the text is the league name. With one name it shows that name.
        // With three names it shows the first plus a plural count of 2.
        val text = when (channelNames.size) {
            0 -> match.leagueName
            1 -> l.getString(R.string.sports_reminder_on, channelNames[0])
            else -> l.resources.getQuantityString(
                R.plurals.sports_reminder_on_more,
                channelNames.size - 1,
                channelNames[0],
                channelNames.size - 1
            )
        }
        val n = NotificationCompat.Builder(context, CHANNEL_REMINDERS)
            .setSmallIcon(R.drawable.owntv_notification)
            .setContentTitle(
                l.resources.getQuantityString(
                    R.plurals.sports_reminder_title,
                    leadMinutes,
                    leadMinutes,
                    pair(l, match)
                )
            )
            .setContentText(text)
            .setCategory(NotificationCompat.CATEGORY_REMINDER)
            .setAutoCancel(true)
            .setContentIntent(openMatch(match))
            .build()
        // The id is fixed per match, so a later reminder replaces the earlier one instead of
        // stacking.
        notify(manager, (match.key + "#reminder").hashCode(), n)
    }

    /**
     * Builds (without posting) the silent live card for one match.
     */

    fun liveCard(match: Match, stop: PendingIntent): android.app.Notification {
        // There is no permission check here; whoever posts the returned card must call canPost.
        val l = localized()
        ensureChannels(l)
        // The card stays ongoing only while the match state is IN or PRE, so it cannot be swiped
        // away then. Silent and only-alert-once keep repeated updates from sounding or vibrating.
        return NotificationCompat.Builder(context, CHANNEL_LIVE)
            .setSmallIcon(R.drawable.owntv_notification)
            .setContentTitle(scoreLine(l, match))
            .setContentText(
                listOfNotNull(
                    match.clock?.display?.takeIf { it.isNotBlank() } ?: match.statusText,
                    match.leagueName
                ).joinToString(" · ")
            )
            .setOngoing(match.state == MatchState.IN || match.state == MatchState.PRE)
            .setOnlyAlertOnce(true)
            .setSilent(true)
            .setCategory(NotificationCompat.CATEGORY_STATUS)
            .setContentIntent(openMatch(match))
            .addAction(0, l.getString(R.string.content_key_watch), openMatch(match))
            .addAction(0, l.getString(R.string.sports_action_stop_updates), stop)
            .build()
    }

    /**
     * Catches every Throwable, so a failed post never reaches the caller; the card is simply
     * missing.
     */
    private fun notify(manager: NotificationManager, id: Int, n: android.app.Notification) {
        try {
            manager.notify(TAG_ALERT, id, n)
        } catch (_: Throwable) {
            // Posting failures are ignored.
        }
    }

    /** Opens the launcher activity with this match's key as an extra. */
    private fun openMatch(match: Match): PendingIntent {
        // The intent differs between matches only by its extra, and extras do not count when
        // Android matches PendingIntents. The match key hash used as the request code is what
        // keeps one match's PendingIntent from overwriting another's extra under
        // FLAG_UPDATE_CURRENT.
        val intent = Intent(Intent.ACTION_MAIN)
            .setComponent(AppIconSwitcher.launchComponent(context))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            .putExtra(EXTRA_MATCH_KEY, match.key)
        // FLAG_IMMUTABLE is required for PendingIntents on API 31 and later.
        return PendingIntent.getActivity(
            context,
            match.key.hashCode(),
            intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
    }

    companion object {
        /**
         * The system keeps channels by these ids. Changing a value creates a new channel, and the
         * user's settings for the old one do not carry over.
         */
        const val CHANNEL_GOALS = "owntv_sports_goals"
        const val CHANNEL_LIVE = "owntv_sports_live"
        const val CHANNEL_REMINDERS = "owntv_sports_reminders"

        /** Intent extra naming the match to open. */
        const val EXTRA_MATCH_KEY = "tv.own.owntv.extra.SPORTS_MATCH"

        /**
         * Alerts and reminders share this tag. Because ids are scoped per tag, they cannot clash
         * with live cards under TAG_LIVE.
         */
        private const val TAG_ALERT = "owntv-sports"

        /** The live cards' tag; each match's card has its key's hash as id. */
        const val TAG_LIVE = "owntv-sports-live"

        /**
         * A missing side or team gives an empty name rather than null.
         */
        private fun side(m: Match, home: Boolean) =
            (if (home) m.home else m.away)?.team?.shortName.orEmpty()

        /**
         * Falls back to the match title when fewer than two competitors are known.
         */
        fun pair(l: Context, m: Match): String =
            if (m.competitors.size < 2) m.title
            else l.getString(R.string.sports_pair, side(m, true), side(m, false))

        /**
         * A missing score text on either side is shown as "0".
         */
        fun scoreLine(l: Context, m: Match): String =
            if (m.competitors.size < 2) m.title
            else l.getString(
                R.string.sports_score_line,
                side(m, true), m.home?.score?.text ?: "0",
                m.away?.score?.text ?: "0", side(m, false)
            )
    }
}
