package tv.own.owntv.core.sports

import tv.own.owntv.core.database.entity.ChannelEntity
import tv.own.owntv.core.epg.EpgMatcher
import tv.own.owntv.core.sports.model.Match

/**
 * The Watch flow's match logic — prepared [Keys], live-channel [Hit] scoring, and
 * the event/likely candidate tests. Pure functions of pre-normalized lists.
 */
object WatchMatcher {

    enum class Hit { NONE, PARTIAL, CONFIRMED }

    /** A match's pre-normalized facts and matching words, consumed by the helpers below. */
    class Keys(val match: Match) {
        val home: TeamNames.Key? = match.home?.team?.let(TeamNames::keyOf)
        val away: TeamNames.Key? = match.away?.team?.let(TeamNames::keyOf)
        val competitionNames: List<String> = SportsCatalog.competitionNames(match)
        /**
         * One key built from all of the match's competition names together.
         */
        val league: TeamNames.Key = TeamNames.keyOfName(*competitionNames.toTypedArray())
        val broadcasters: List<TeamNames.Key> = match.broadcasts.map { TeamNames.keyOfName(it.name) }
        /**
         * Substring search terms: the ASCII words of each team's short and long
         * name, in feed spelling (not [TeamNames.keyOf]'s spelling), without duplicates.
         */
        val searchWords: List<String> = buildList {
            // Null teams are skipped, so a match without teams has no search words.
            for (t in listOfNotNull(match.home?.team, match.away?.team)) {
                addAll(asciiWords(t.shortName))
                addAll(asciiWords(t.name))
            }
        }.distinct()
    }

    /** Runs of 4+ ASCII letters, lowercased. Words that yield no [TeamNames.tokens]
     *  are skipped. */
    private val ASCII_WORD = Regex("[A-Za-z]{4,}")
    /**
     * Example: "FC Barcelona" yields only "barcelona", since "FC" is shorter than four letters.
     */
    private fun asciiWords(name: String): List<String> = ASCII_WORD.findAll(name)
        .map { it.value.lowercase() }
        .filter { TeamNames.tokens(it).isNotEmpty() }
        .toList()

    /** A "Home vs Away" fixture line — screened out of the likely bucket. */
    private val FIXTURE = Regex("\\s(vs?\\.?|v)\\s", RegexOption.IGNORE_CASE)

    /** Separator/header rows ("#### SPAIN ###", "==== EN ====") — never offered as a
     *  watch option. Anchored to heavy decoration (3+ `#` or 4+ `=`/`-`/`*` runs). */
    private val SEPARATOR = Regex("#{3,}|={4,}|-{4,}|\\*{4,}")

    /**
     * The pattern may match anywhere in the name, but "---" or "##" alone is not enough.
     */
    fun isSeparator(channelName: String): Boolean = channelName.contains(SEPARATOR)

    /**
     * Confidence of a team match against one channel's normalized words.
     * CONFIRMED needs both teams, or one team plus the league; with no team names
     * at all, the league alone confirms.
     */
    fun hit(keys: Keys, tokens: Set<String>): Hit {
        val home = keys.home != null && keys.home.foundIn(tokens)
        val away = keys.away != null && keys.away.foundIn(tokens)
        val comp = keys.league.foundIn(tokens)
        // With team names known, the league alone never counts; it only
        // corroborates a single team name.
        return when {
            // Any known team switches to team-based scoring, even when the other team is null.
            keys.home != null || keys.away != null -> when {
                home && away -> Hit.CONFIRMED
                (home || away) && comp -> Hit.CONFIRMED                   // one name + league
                home || away -> Hit.PARTIAL                               // a team name alone
                else -> Hit.NONE                                          // no team name found
            }
            comp -> Hit.CONFIRMED                                         // no team names: league
            else -> Hit.NONE
        }
    }

    /** Both teams in the channel name — a specific broadcast of this event. */
    fun isEventChannel(keys: Keys, channelName: String): Boolean {
        // Both teams must be known; a match missing either never has an event channel.
        val home = keys.home ?: return false
        val away = keys.away ?: return false
        val tokens = TeamNames.tokens(channelName).toSet()
        return home.foundIn(tokens) && away.foundIn(tokens)
    }

    /** Fallback-bucket candidate: league or broadcaster coverage, but never a
     *  fixture-title listing. */
    fun isLikely(keys: Keys, channelName: String): Boolean {
        // Checked before the league test, so a listing like "Liga: Home vs Away" is rejected even
        // though it names the league.
        if (FIXTURE.containsMatchIn(channelName)) return false
        val tokens = TeamNames.tokens(channelName).toSet()
        return keys.league.foundIn(tokens) || keys.broadcasters.any { it.foundIn(tokens) }
    }

    /** Assemble a page's options: the guide's own rows, then event-exact, then
     *  remembered, then the likely fallback. Dedup is keyed by channel id, keeping
     *  the best tier; separator rows are dropped. The result is sorted by tier. */
    fun rank(
        guide: List<WatchOption>,
        event: List<ChannelEntity>,
        likely: List<ChannelEntity>,
        rememberedCandidates: List<ChannelEntity>,
        remembered: RememberedChannel?,
    ): List<WatchOption> {
        val out = LinkedHashMap<Long, WatchOption>()
        fun add(option: WatchOption) {
            if (isSeparator(option.channel.name)) return
            // Tiers compare by declaration order, so an equal or worse tier arriving later never
            // replaces the stored option, and guide rows, added first, win every tie.
            out[option.channel.id]?.let { if (option.tier >= it.tier) return }  // an earlier, better tier stays
            out[option.channel.id] = option
        }
        guide.forEach { add(it) }
        event.forEach { add(WatchOption(it, WatchTier.EVENT)) }
        if (remembered != null) {
            val key = EpgMatcher.normalizeForEpg(remembered.name)
            rememberedCandidates.asSequence()
                .map { WatchOption(it, WatchTier.REMEMBERED) }
                // Same portable key; the country must agree only when both sides declare it.
                .filter {
                    // A null country on either side passes; only two declared, differing countries
                    // reject a candidate.
                    it.facets.portableKey == key &&
                        (remembered.country == null || it.facets.country == null ||
                            it.facets.country == remembered.country)
                }
                .forEach { add(it) }
        }
        likely.forEach { add(WatchOption(it, WatchTier.LIKELY)) }
        // sortedBy is stable, so options keep their insertion order within a tier.
        return out.values.sortedBy { it.tier.ordinal }
    }
}
