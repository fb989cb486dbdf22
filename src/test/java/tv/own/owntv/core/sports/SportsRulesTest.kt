/*
 * Checks the pure rules beneath the sports code, with no Android or network involved. It covers
 * MatchAlertDiff on hand-built matches, SportsRefreshPolicy plans at fixed times, and the channel
 * filter built from SportsConfig. It also checks that a team name with a stroked letter is found
 * in a plain-letter title. The match helper varies only state, score and events, so each assertion
 * isolates one change between snapshots.
 */
package tv.own.owntv.core.sports

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import tv.own.owntv.core.database.entity.ChannelEntity
import tv.own.owntv.core.sports.model.Competitor
import tv.own.owntv.core.sports.model.Match
import tv.own.owntv.core.sports.model.MatchEvent
import tv.own.owntv.core.sports.model.MatchState
import tv.own.owntv.core.sports.model.Score
import tv.own.owntv.core.sports.model.Sport
import tv.own.owntv.core.sports.model.Team

/** The rules the sports jobs rest on: the alert diff between snapshots, the refresh policy and the settings' channel filter. */
class SportsRulesTest {
    /**
     * Home side first, away second; each score is held both as text and as a number.
     */
    private fun match(state: MatchState, home: Int, away: Int, events: List<MatchEvent> = emptyList()) = Match(
        "1", Sport.SOCCER, "soccer/eng.1", "eng.1", "Premier League", 0L, state, "", "A v B",
        competitors = listOf(
            Competitor(Team("a", "A"), true, null, Score("$home", home)),
            Competitor(Team("b", "B"), false, null, Score("$away", away)),
        ),
        events = events,
    )

    /**
     * Every alert kind is enabled, so only the diff decides what gets raised.
     */
    private val all = AlertKind.entries.toSet()

    @Test
    fun alertDiffSeesKickoffCorrectionsAndRedCards() {
        // First sight of a live match: only its kickoff.
        assertEquals(listOf(MatchAlert.Kind.KICKOFF), MatchAlertDiff.diff(null, match(MatchState.IN, 1, 0), all).map { it.kind })
        // A falling score is a correction; it rides on the goals switch.
        val before = AlertSnapshot.of(match(MatchState.IN, 1, 0))
        // The score goes from 1-0 to 0-0.
        assertEquals(listOf(MatchAlert.Kind.CORRECTED), MatchAlertDiff.diff(before, match(MatchState.IN, 0, 0), all).map { it.kind })
        // With only red cards enabled, the same correction raises nothing.
        assertTrue(MatchAlertDiff.diff(before, match(MatchState.IN, 0, 0), setOf(AlertKind.RED_CARDS)).isEmpty())
        val red = MatchEvent(MatchEvent.Kind.RED_CARD, "70'", "b", listOf("Smith"))
        // The score stays at 1-0, so the added red card is the only change and gives the single
        // alert.
        val card = MatchAlertDiff.diff(before, match(MatchState.IN, 1, 0, listOf(red)), all).single()
        assertEquals(MatchAlert.Kind.RED_CARD to "Smith", card.kind to card.player)
    }

    @Test
    fun policyBacksOffAfterFailuresAndHoldsDuringAPause() {
        val policy = SportsRefreshPolicy()
        val live = match(MatchState.IN, 0, 0)
        val feed = Feed.Scoreboard("soccer/eng.1")
        // The last attempt was at 1,000 ms, with two failures behind it.
        val failed = mapOf<Feed, FeedState>(feed to FeedState(attemptedAt = 1_000L, failures = 2, matches = listOf(live)))
        val demands = setOf<Demand>(Demand.Hub)
        // Two failures: the second back-off step (60 s) from the last attempt.
        assertEquals(61_000L, policy.plan(demands, setOf("soccer/eng.1"), failed, 2_000L).nextWakeAt)
        // At 61,000 ms the back-off has passed, and the scoreboard is due again.
        assertEquals(setOf(feed), policy.plan(demands, setOf("soccer/eng.1"), failed, 61_000L).fetch)
        // An active pause overrides the due fetch: nothing is fetched, and the next wake is moved
        // to 90,000, the pause's end.
        val paused = policy.plan(demands, setOf("soccer/eng.1"), failed, 61_000L, pausedUntil = 90_000L)
        assertEquals(RefreshPlan(emptySet(), 90_000L, true), paused)
        // A 429 at 61,000 ms pauses for PAUSE_MS from that moment.
        assertEquals(61_000L + SportsRefreshPolicy.PAUSE_MS, policy.pauseAfter(429, 61_000L))
    }

    @Test
    fun settingsFilterAMatchsChannelsByLanguageCountryQualityAndPlaylist() {
        // Each option's facets carry its country, language and quality, and the tier defaults to
        // GUIDE.
        fun option(name: String, source: Long, country: String?, language: String?, quality: Int, tier: WatchTier = WatchTier.GUIDE) =
            WatchOption(ChannelEntity(sourceId = source, name = name, streamUrl = "http://127.0.0.1/$name"), tier, facets = ChannelFacets(name, country, language, quality))
        val fits = option("fits", 1, "UK", "EN", 3, WatchTier.EVENT)
        val options = listOf(
            option("german", 1, "DE", "DE", 3), option("irish", 1, "IE", "EN", 3), option("sd", 1, "UK", "EN", 1),
            option("other playlist", 2, "UK", "EN", 3), fits, option("likely", 1, "UK", "EN", 3, WatchTier.LIKELY),
        )
        // The config asks for EN, UK, MinQuality.HD and playlists 1 and 9, and turns off LIKELY
        // options.
        val config = SportsConfig(languages = setOf("EN"), countries = setOf("UK"), minQuality = MinQuality.HD, sourceIds = setOf(1L, 9L), showLikely = false)
        // Playlist 9 is not live, so only playlist 1 is kept.
        val strict = WatchList.of(options, WatchFilter.from(config, "de", listOf(1L, 2L)))
        // Only fits passes every filter: german, irish, sd and other playlist each miss one, and
        // likely is hidden by showLikely.
        assertEquals(listOf(fits), strict.shown)
        val loose = WatchList.of(options, WatchFilter.from(config.copy(strictFilter = false), "de", listOf(1L, 2L)))
        // With strictFilter off, the options that miss stay shown after the one that fits, in
        // input order, while likely stays hidden.
        assertEquals(listOf(fits, options[0], options[1], options[2], options[3]), loose.shown)
    }

    @Test
    fun aTeamWithAStrokedLetterIsFoundInAPlainLetterTitle() {
        // The title's tokens are compared as a set against the key derived from the team's name.
        assertTrue(TeamNames.keyOf(Team("1", "Bodø/Glimt")).foundIn(TeamNames.tokens("Bodo Glimt v Brann").toSet()))
    }
}
