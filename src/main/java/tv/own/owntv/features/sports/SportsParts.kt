package tv.own.owntv.features.sports

import android.text.format.DateFormat
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.em
import androidx.tv.material3.Text
import coil3.compose.AsyncImage
import tv.own.owntv.R
import tv.own.owntv.core.sports.GuideSport
import tv.own.owntv.core.sports.MatchNotifications
import tv.own.owntv.core.sports.MinQuality
import tv.own.owntv.core.sports.SportsCatalog
import tv.own.owntv.core.sports.WatchOption
import tv.own.owntv.core.sports.WatchTier
import tv.own.owntv.core.sports.model.League
import tv.own.owntv.core.sports.model.Match
import tv.own.owntv.core.sports.model.MatchState
import tv.own.owntv.core.sports.model.Score
import tv.own.owntv.core.sports.model.Sport
import tv.own.owntv.core.sports.model.Team
import tv.own.owntv.ui.components.ChannelLogoTile
import tv.own.owntv.ui.components.OwnTVIcon
import tv.own.owntv.ui.format.rememberSystemTimeFormatter
import tv.own.owntv.ui.stage.StagePill
import tv.own.owntv.ui.stage.StageRow
import tv.own.owntv.ui.stage.StageTag
import tv.own.owntv.ui.stage.drawBoxShadow
import tv.own.owntv.ui.theme.StageColors
import tv.own.owntv.ui.theme.mpx
import tv.own.owntv.ui.theme.stageAccent
import tv.own.owntv.ui.theme.stageText
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/** The live red. */
val SportsLive: Color = Color(0xFFFF4D4D)

/**
 * A team crest — the logo image, else the abbreviation (or the short name's
 * initials) on a faint ink-tinted circle.
 */
@Composable
fun Crest(team: Team?, size: Int) {
    Box(
        modifier = Modifier
            .size(size.mpx)
            .clip(CircleShape)
            .background(StageColors.Ink.copy(alpha = 0.08f)),
        contentAlignment = Alignment.Center,
    ) {
        val logo = team?.logoUrl
        if (logo.isNullOrBlank()) {
            // A blank abbreviation counts as absent; with no team at all the label is empty and
            // the circle shows only its tint.
            val label = team?.abbreviation?.takeIf { it.isNotBlank() }
                ?: initials(team?.shortName.orEmpty())
            Text(
                label,
                style = stageText(size * 0.30f, 800),
                color = StageColors.Text,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        } else {
            AsyncImage(
                model = logo,
                contentDescription = null,
                modifier = Modifier.fillMaxSize().padding((size * 0.10f).mpx),
                contentScale = ContentScale.Fit,
            )
        }
    }
}

private fun initials(name: String): String {
    // Splitting on dots and hyphens as well as spaces gives "Man. United" the initials "MU".
    val words = name.split(' ', '.', '-').filter { it.isNotBlank() }
    val first = words.firstOrNull()?.take(1).orEmpty()
    // Dropping the first word keeps a single-word name from repeating its own letter, so "Arsenal"
    // gives "A" and an empty name gives "".
    val last = words.drop(1).lastOrNull()?.take(1).orEmpty()
    return (first + last).uppercase(Locale.ROOT)
}

/** A red dot + bold micro-label — the live signal. */
/** A chip of the sports pages: a pill, lit in the accent while [selected]; an optional long press. */
@Composable
fun SportsChip(
    label: String,
    selected: Boolean,
    modifier: Modifier = Modifier,
    icon: OwnTVIcon? = null,
    trailingIcon: OwnTVIcon? = null,
    onLongClick: (() -> Unit)? = null,
    onClick: () -> Unit,
) = StagePill(label, onClick, modifier, icon = icon, trailingIcon = trailingIcon, active = selected, onLongClick = onLongClick)

@Composable
fun LiveMark(text: String, textSize: Float = 16.5f) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(7.mpx),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier
                .size(10.mpx)
                .drawBehind {
                    // A corner radius of half the dot's size makes the 4-unit red glow follow the
                    // circle.
                    drawBoxShadow(SportsLive.copy(alpha = 0.25f), 4.mpx.toPx(), size.minDimension / 2f)
                    drawCircle(SportsLive)
                },
        )
        Text(text, style = stageText(textSize, 800, 0.06.em), color = StageColors.Text, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

@Composable
fun sportLabel(sport: Sport): String = stringResource(
    when (sport) {
        Sport.SOCCER -> R.string.sports_sport_soccer
        Sport.BASKETBALL -> R.string.sports_sport_basketball
        Sport.TENNIS -> R.string.sports_sport_tennis
        Sport.CRICKET -> R.string.sports_sport_cricket
        Sport.RACING -> R.string.sports_sport_motorsport
        Sport.HOCKEY -> R.string.sports_sport_hockey
        Sport.FOOTBALL -> R.string.sports_sport_football
        Sport.MMA -> R.string.sports_sport_mma
        Sport.BASEBALL -> R.string.sports_sport_baseball
        Sport.GOLF -> R.string.sports_sport_golf
        Sport.RUGBY -> R.string.sports_sport_rugby
        Sport.RUGBY_LEAGUE -> R.string.sports_sport_rugby_league
        Sport.AUSSIE_RULES -> R.string.sports_sport_aussie_rules
        Sport.VOLLEYBALL -> R.string.sports_sport_volleyball
        Sport.LACROSSE -> R.string.sports_sport_lacrosse
    },
)

/** An emoji glyph for each sport. */
fun sportEmoji(sport: Sport): String = when (sport) {
    Sport.SOCCER -> "⚽"
    Sport.BASKETBALL -> "🏀"
    Sport.TENNIS -> "🎾"
    Sport.CRICKET -> "🏏"
    Sport.RACING -> "🏎"
    Sport.HOCKEY -> "🏒"
    Sport.FOOTBALL -> "🏈"
    Sport.MMA -> "🥊"
    Sport.BASEBALL -> "⚾"
    Sport.GOLF -> "⛳"
    Sport.RUGBY, Sport.RUGBY_LEAGUE, Sport.AUSSIE_RULES -> "🏉"
    Sport.VOLLEYBALL -> "🏐"
    Sport.LACROSSE -> "🥍"
}

/** The display label for a guide sport category. */
@Composable
fun guideSportLabel(sport: GuideSport): String = stringResource(
    when (sport) {
        // In the guide, FOOTBALL takes the soccer label, while American football has its own
        // entry.
        GuideSport.FOOTBALL -> R.string.sports_sport_soccer
        GuideSport.HANDBALL -> R.string.sports_sport_handball
        GuideSport.BASKETBALL -> R.string.sports_sport_basketball
        GuideSport.TENNIS -> R.string.sports_sport_tennis
        GuideSport.ICE_HOCKEY -> R.string.sports_sport_hockey
        GuideSport.MOTORSPORT -> R.string.sports_sport_motorsport
        GuideSport.DARTS -> R.string.sports_sport_darts
        GuideSport.SNOOKER -> R.string.sports_sport_snooker
        GuideSport.CYCLING -> R.string.sports_sport_cycling
        GuideSport.CRICKET -> R.string.sports_sport_cricket
        GuideSport.COMBAT -> R.string.sports_sport_combat
        GuideSport.AMERICAN_FOOTBALL -> R.string.sports_sport_american_football
        GuideSport.BASEBALL -> R.string.sports_sport_baseball
        GuideSport.GOLF -> R.string.sports_sport_golf
        GuideSport.RUGBY -> R.string.sports_sport_rugby
        GuideSport.VOLLEYBALL -> R.string.sports_sport_volleyball
        GuideSport.ATHLETICS -> R.string.sports_sport_athletics
        GuideSport.WINTER -> R.string.sports_sport_winter
        GuideSport.OTHER -> R.string.sports_sport_other
    },
)

/** The catalog's league name, else the match's own league name. */
fun leagueName(m: Match): String? =
    SportsCatalog.league(League.keyOf(m.sport, m.leagueSlug))?.name ?: m.leagueName

/** The score string for a card (empty without a score; per-set scores for tennis). */
fun scoreText(sport: Sport, score: Score?): String = when {
    score == null -> ""
    // Tennis shows each set's value separated by spaces, such as "6 4 7"; a tennis score without
    // periods falls back to the plain text.
    sport == Sport.TENNIS && score.periods.isNotEmpty() ->
        score.periods.joinToString(" ") { it.value.toString() }
    else -> score.text
}

/** The card clock caption — set / overs, else the source's own clock string, else the status. */
@Composable
fun clockText(m: Match): String {
    val clock = m.clock
    return when {
        // A set number of 0 is not shown and falls through to the source's clock string or the
        // status.
        m.sport == Sport.TENNIS && clock != null && clock.period > 0 -> stringResource(R.string.sports_set, clock.period)
        m.sport == Sport.CRICKET && clock?.overs != null -> stringResource(R.string.sports_overs, clock.overs!!)
        clock != null && clock.display.isNotBlank() -> clock.display
        else -> m.statusText
    }
}

/** A kickoff time in the device's time format. */
@Composable
fun timeText(ms: Long): String = rememberSystemTimeFormatter()(ms)

/**
 * The "day" note shown on an upcoming row: null for kickoffs that happen today,
 * else a weekday for anything before a week out ("Fri") or a weekday +
 * day-number for anything further out ("Mon 14").
 */
fun dayOf(ms: Long, locale: Locale, today: LocalDate = LocalDate.now()): String? {
    // The kickoff is placed in the device's zone, so a caller passing its own "today" should
    // compute it in that same zone, or a match can land on the wrong day.
    val day = Instant.ofEpochMilli(ms).atZone(ZoneId.systemDefault()).toLocalDate()
    if (day == today) return null
    // Past dates also take the short "EEE" form, since only days a week or more ahead fail this
    // check. With today a Monday, a kickoff six days out reads "Sun" and one seven days out reads
    // "Mon 14"; the best-pattern call lets the locale order the weekday and day number.
    val pattern = if (day.isBefore(today.plusDays(7))) "EEE" else DateFormat.getBestDateTimePattern(locale, "EEEd")
    return day.format(DateTimeFormatter.ofPattern(pattern, locale))
}

/** Whether a kickoff timestamp (ms) falls on today's local date. */
fun isToday(ms: Long): Boolean {
    val day = Instant.ofEpochMilli(ms).atZone(ZoneId.systemDefault()).toLocalDate()
    // This uses the same zone rule as dayOf with its default "today", so dayOf returns null
    // exactly when this returns true.
    return day == LocalDate.now()
}

/** Whether a match is postponed or cancelled. */
val Match.off: Boolean get() = state == MatchState.POSTPONED || state == MatchState.CANCELLED

/** A language code ("DE") in the viewer's language ("German"); the code itself when unknown. */
@Composable
fun languageName(code: String): String {
    val locale = LocalConfiguration.current.locales[0]
    val name = Locale.forLanguageTag(code).getDisplayLanguage(locale)
    return if (name.isBlank() || name.equals(code, ignoreCase = true)) code
    else name.replaceFirstChar { it.titlecase(locale) }
}

/** A quality tier's label: "Any" for [MinQuality.ANY], else the tier's own name (HD, FHD, UHD). */
@Composable
fun qualityLabel(q: MinQuality): String =
    if (q == MinQuality.ANY) stringResource(R.string.sports_any) else q.name

/**
 * One channel carrying [match]: logo, name, the guide's title for it, and its language and quality
 * tags; a guess from league coverage is tagged as suggested. [playing] marks the option on air.
 */
@Composable
fun ChannelRow(
    option: WatchOption,
    match: Match,
    onClick: () -> Unit,
    onLongClick: (() -> Unit)?,
    modifier: Modifier = Modifier,
    playing: Boolean = false,
) {
    StageRow(onClick, 72.mpx, modifier, onLongClick = onLongClick) { _ ->
        ChannelLogoTile(option.channel.logoUrl, Modifier.size(48.mpx))
        Column(Modifier.weight(1f)) {
            Text(
                option.channel.name, style = stageText(20, 700), color = StageColors.Text,
                maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
            // The guide's own title when it has one, else the fixture the row stands for.
            val sub = option.guideTitle ?: MatchNotifications.pair(LocalContext.current, match)
            Text(sub, style = stageText(16, 400), color = StageColors.Muted, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        option.facets.language?.let { StageTag(languageName(it)) }
        MinQuality.entries.lastOrNull { it != MinQuality.ANY && it.rank <= option.facets.qualityRank }
            ?.let { StageTag(qualityLabel(it)) }
        if (option.tier == WatchTier.LIKELY) StageTag(stringResource(R.string.sports_suggested))
        if (playing) StageTag(stringResource(R.string.player_live), stageAccent.accent)
    }
}
