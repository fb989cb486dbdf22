package tv.own.owntv.core.sports

import tv.own.owntv.core.database.entity.ChannelEntity
import tv.own.owntv.core.sports.model.League
import tv.own.owntv.core.sports.model.Match
import tv.own.owntv.core.sports.model.Sport

/** Player auto-remember + usage stats + the "you could follow this" suggestions. Pure reducers. */
object SportsMemory {
    /** Plays of the same team or league before we suggest adding it. */
    const val SUGGEST_AFTER = 3

    /** A league playback is keyed like a league pick. */
    fun competitionKey(match: Match): String = League.keyOf(match.sport, match.leagueSlug)

    /** Remember that this competition plays on [channel] (the player "don't ask again"). */
    fun remember(config: SportsConfig, match: Match, channel: ChannelEntity): SportsConfig {
        val f = ChannelFacets.of(channel.name)
        // Replaces any channel already remembered for this competition.
        return config.copy(
            rememberedChannels = config.rememberedChannels +
                (competitionKey(match) to RememberedChannel(f.name, f.country)),
        )
    }

    /**
     * Leaves the config unchanged if the key isn't remembered.
     */
    fun forget(config: SportsConfig, competitionKey: String): SportsConfig =
        config.copy(rememberedChannels = config.rememberedChannels - competitionKey)

    /**
     * The remembered channel for [match]'s competition, or null if none recorded. Lookup goes
     * through [competitionKey], so it uses the same key as [remember].
     */
    fun rememberedFor(config: SportsConfig, match: Match): RememberedChannel? =
        config.rememberedChannels[competitionKey(match)]

    /** Record that the user played a match — bump usage for its teams and its league. */
    fun recordPlay(config: SportsConfig, match: Match): SportsConfig {
        // The stored name and abbreviation are replaced by the latest play's values. A first play
        // gives count 1.
        fun bump(map: Map<String, Played>, key: String, name: String, abbr: String) =
            map + (key to Played(name, abbr, (map[key]?.count ?: 0) + 1))

        var teams = config.playedTeams
        for (c in match.competitors) {
            teams = bump(teams, FollowedTeam(match.sport, c.team.id, c.team.name).key, c.team.name, c.team.abbreviation)
        }
        val lk = competitionKey(match)
        // Prefer the catalog's league name, falling back to the match's own league name.
        val lname = SportsCatalog.league(lk)?.name ?: match.leagueName
        // Leagues have no abbreviation, so it is stored empty.
        val leagues = bump(config.playedLeagues, lk, lname, "")
        // Each map is trimmed after bumping. Once it holds 60 entries, a new key (count 1, added
        // last, stable sort) is the entry cut.
        return config.copy(playedTeams = trimmed(teams), playedLeagues = trimmed(leagues))
    }

    /**
     * Turn frequently-played teams/leagues you *don't* follow into one-tap "add to library"
     * prompts. Empty until there's real signal.
     */
    fun suggestions(config: SportsConfig, followedLeagues: Set<String>): List<SportsSuggestion> {
        val followedTeamKeys = config.teams.map { it.key }.toSet()
        val teams = config.playedTeams
            .filter { (k, p) -> p.count >= SUGGEST_AFTER && k !in followedTeamKeys }
            .mapNotNull { (k, p) ->
                val sport = Sport.ofPath(k.substringBeforeLast('/')) ?: return@mapNotNull null
                SportsSuggestion(k, p.name, p.abbreviation, p.count,
                    FollowedTeam(sport, k.substringAfterLast('/'), p.name, p.abbreviation))
            }
            .sortedByDescending { it.plays }

        // Suggest a *resolvable* followable: map each played key through followableUnder().
        // Exclude when EITHER the played key or its parent is already followed.
        // Sort by plays, then drop dupes.
        val leagues = (config.playedLeagues
            .filter { (_, p) -> p.count >= SUGGEST_AFTER }.keys + config.rememberedChannels.keys)
            .filter { it !in followedLeagues && followableUnder(it) !in followedLeagues }
            .mapNotNull { k ->
                val p = config.playedLeagues[k]
                // A remembered competition with no recorded plays and no catalog league is dropped
                // here. One that is in the catalog is still suggested, with plays 0.
                val name = p?.name ?: SportsCatalog.league(k)?.name ?: return@mapNotNull null
                // Actionable key = the parent ("cricket/all"), not the raw child.
                SportsSuggestion(followableUnder(k), name, "", p?.count ?: 0, null)
            }
            .sortedByDescending { it.plays }
            .distinctBy { it.key }

        // Team suggestions always come before league suggestions, whatever their play counts.
        return teams + leagues
    }

    /** Map a played (possibly child) key to the followable it should suggest as ("cricket/all"). */
    private fun followableUnder(key: String): String =
        if (key.startsWith("cricket/")) "cricket/all" else key

    /** Keep at most the 60 most-played entries. */
    private fun trimmed(map: Map<String, Played>): Map<String, Played> =
        if (map.size <= 60) map
        else map.entries
            .sortedByDescending { it.value.count }
            .take(60)
            .associate { it.key to it.value }
}
