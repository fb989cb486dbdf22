/*
 * Turns one panel-hub JSON object into a Match. Each string field is length-capped. Team names
 * fall back to halves of the title, and channel names are trimmed and deduplicated into
 * broadcasts. Date and time are read as UTC, and the sport name is mapped to a Sport. Every result
 * is created in the PRE state with source "panel".
 */
package tv.own.owntv.features.panel

import java.time.LocalDateTime
import java.time.ZoneOffset
import java.util.Locale
import org.json.JSONObject
import tv.own.owntv.core.sports.model.Broadcast
import tv.own.owntv.core.sports.model.Competitor
import tv.own.owntv.core.sports.model.Match
import tv.own.owntv.core.sports.model.MatchState
import tv.own.owntv.core.sports.model.Sport
import tv.own.owntv.core.sports.model.Team

/** Adapts panel-hub JSON into a [Match]. */
object PanelMatchAdapter {
    fun fromJson(json: JSONObject): Match {
        val rawTitle = json.optString("title").take(300)
        // limit = 2 splits only at the first " v ", " vs " or " vs. " (any case), so the away half
        // keeps any later separators.
        val components = rawTitle.split(
            Regex("""\s+vs?\.?\s+""", RegexOption.IGNORE_CASE), limit = 2)
        val home = json.optString("home").ifBlank { components.getOrNull(0).orEmpty() }
            .take(160)
        val away = json.optString("away").ifBlank { components.getOrNull(1).orEmpty() }
            .take(160)
        val league = json.optString("league").ifBlank { "Sports" }.take(160)
        val numericChannels = json.optJSONArray("channels")
        // Reads at most 256 entries. Blank names are dropped after trimming, and duplicates keep
        // their first position.
        val channels = (0 until minOf(numericChannels?.length() ?: 0, 256))
            .mapNotNull { idx ->
                numericChannels?.optString(idx)?.trim()?.take(160)?.takeIf { it.isNotBlank() }
            }
            .distinct()
            .map { Broadcast(it) }
        // Joins the first 10 characters of date and the first 5 of time into an ISO local
        // date-time and reads it as UTC. Any missing or malformed part falls back to the current
        // time, so start is always set.
        val start = runCatching {
            LocalDateTime.parse(
                "${json.optString("date").take(10)}T${json.optString("time").take(5)}"
            ).toInstant(ZoneOffset.UTC).toEpochMilli()
        }.getOrElse { System.currentTimeMillis() }
        val sportName = json.optString("sport").lowercase(Locale.ROOT)
        val sport = when {
            // Names containing "american" are checked first and map to FOOTBALL. Only the exact
            // names "football" and "soccer" map to SOCCER, and ofPath results that are null also
            // fall back to SOCCER.
            sportName.contains("american") -> Sport.FOOTBALL
            sportName in listOf("football", "soccer") -> Sport.SOCCER
            else -> Sport.ofPath(sportName) ?: Sport.SOCCER
        }
        // When start fell back to the current time, this derived id differs on every call.
        val id = json.optString("id").ifBlank { "$rawTitle@$start" }
        return Match(
            id,
            sport,
            "panel",
            league,
            league,
            start,
            MatchState.PRE,
            "",
            rawTitle,
            competitors = listOfNotNull(
                home.takeIf { it.isNotBlank() }?.let { Competitor(Team("home", it), true, null, null) },
                away.takeIf { it.isNotBlank() }?.let { Competitor(Team("away", it), false, null, null) }
            ),
            broadcasts = channels
        )
    }
}
