package tv.own.owntv.core.sports

import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import tv.own.owntv.core.database.entity.ChannelEntity
import tv.own.owntv.core.database.entity.EpgProgrammeLite
import tv.own.owntv.core.sports.model.Match

/**
 * Finds the channels a match can be watched on, caching the result per match
 * until the data fingerprint changes.
 */
class WatchReader(private val data: WatchData) {

    private class Raw(val guide: List<WatchOption>, val event: List<ChannelEntity>, val likely: List<ChannelEntity>)

    private val lock = Mutex()
    private val cache = HashMap<String, Raw>()
    private val likelyByLeague = HashMap<String, List<ChannelEntity>>()
    private var cacheFingerprint: String? = null

    /** How many slot scans have run. */
    var runs: Int = 0
        private set

    suspend fun clear() = lock.withLock {
        cache.clear(); likelyByLeague.clear(); cacheFingerprint = null
    }

    suspend fun watchFor(matches: List<Match>, rememberedFor: (Match) -> RememberedChannel? = { null }): Map<String, List<WatchOption>> =
        withContext(Dispatchers.Default) {
        lock.withLock {
            val fp = data.fingerprint()
            // A new fingerprint drops every cached scan and league lookup, so results never mix
            // old and new data.
            if (fp != cacheFingerprint) { cache.clear(); likelyByLeague.clear(); cacheFingerprint = fp }

            // Only uncached matches are scanned, each key once, and matches sharing a start time
            // share one programme read.
            matches.filter { it.key !in cache }.distinctBy { it.key }
                .groupBy { it.startMs }
                .forEach { (slot, ms) -> runSlot(slot, ms) }

            matches.associate { m ->
                val raw = cache[m.key] ?: Raw(emptyList(), emptyList(), emptyList())
                // Ranking runs on every call rather than being cached, so a different remembered
                // channel needs no rescan.
                m.key to ranked(raw, rememberedFor(m))
            }
        }
    }

    /** Ranked options for one match from the cache; null when the match is not
     *  cached or the data changed since it was. */
    suspend fun found(match: Match, rememberedFor: (Match) -> RememberedChannel? = { null }): List<WatchOption>? =
        withContext(Dispatchers.Default) {
        lock.withLock {
            // A stale cache yields null here; unlike watchFor, this never starts a scan.
            if (data.fingerprint() != cacheFingerprint) return@withLock null
            val raw = cache[match.key] ?: return@withLock null
            ranked(raw, rememberedFor(match))
        }
    }

    private suspend fun ranked(raw: Raw, remembered: RememberedChannel?): List<WatchOption> {
        // Channels whose names carry every word of the remembered channel's name.
        val pool = remembered
            ?.let { data.channelsNamingAll(ftsWords(it.name)) }
            .orEmpty()
        return WatchMatcher.rank(raw.guide, raw.event, raw.likely, pool, remembered)
    }

    private suspend fun runSlot(slot: Long, matches: List<Match>) {
        // Counts slots, not matches.
        runs++
        val keys = matches.map { WatchMatcher.Keys(it) }
        // For a slot at 20:00 the window is 18:00 to 20:30, two hours before and thirty minutes
        // after.
        val min = slot - SLOT_BEFORE_MS
        val max = slot + SLOT_AFTER_MS
        val progs = data.programmes(min, max, slot)

        // Title tokens per programme id.
        val tokens = progs.associate { it.id to TeamNames.tokens(it.title).toSet() }

        val guideHits = HashMap<String, MutableList<EpgProgrammeLite>>()
        // Only titles that *might* name a team are worth a description read.
        val maybe = HashMap<Long, MutableList<WatchMatcher.Keys>>()

        for (p in progs) {
            for (k in keys) {
                when (WatchMatcher.hit(k, tokens.getValue(p.id))) {
                    WatchMatcher.Hit.CONFIRMED -> guideHits.getOrPut(k.match.key) { mutableListOf() }.add(p)
                    WatchMatcher.Hit.PARTIAL -> maybe.getOrPut(p.id) { mutableListOf() }.add(k)
                    WatchMatcher.Hit.NONE -> Unit
                }
            }
        }

        // Partial hits get a second look with their descriptions, read in
        // chunks of ID_CHUNK ids and capped at MAX_DESCRIPTIONS.
        if (maybe.isNotEmpty()) {
            val described = HashMap<Long, String>()
            // At most 600 ids are read, in two chunks of 400 and 200. HashMap key order decides
            // which partial hits are dropped.
            for (chunk in maybe.keys.take(MAX_DESCRIPTIONS).chunked(ID_CHUNK)) {
                described.putAll(data.descriptions(chunk))
            }
            val byId = progs.associateBy { it.id }
            for ((id, desc) in described) {
                // Title and description tokens are joined, so a team named only in the description
                // still confirms.
                val both = tokens.getValue(id) + TeamNames.tokens(desc)
                for (k in maybe[id].orEmpty()) {
                    if (WatchMatcher.hit(k, both) == WatchMatcher.Hit.CONFIRMED) {
                        guideHits.getOrPut(k.match.key) { mutableListOf() }.add(byId.getValue(id))
                    }
                }
            }
        }

        // One lookup covers the guide channel ids of every confirmed programme in the slot.
        val channelsByKey = data.channelsForGuideKeys(guideHits.values.flatten().map { it.epgChannelId }.toSet())

        for (k in keys) {
            val guide = guideHits[k.match.key].orEmpty().flatMap { p ->
                channelsByKey[p.epgChannelId].orEmpty().map { WatchOption(it, WatchTier.GUIDE, p.title) }
            }
            val event: List<ChannelEntity> = if (k.searchWords.isEmpty()) emptyList() else
                data.channelsNamingAny(k.searchWords).filter { WatchMatcher.isEventChannel(k, it.name) }

            val leagueKey = "l:${k.competitionNames.first()}"
            // League channels are reused across slots and matches until the fingerprint changes.
            val byLeague = likelyByLeague.getOrPut(leagueKey) {
                data.channelsNamingAll(ftsWords(k.competitionNames.first()))
            }
            // Channels named after the fixture's broadcasters count alongside
            // the ones named after its league.
            val byBroadcaster = k.match.broadcasts.flatMap { b ->
                likelyByLeague.getOrPut("b:${b.name}") { data.channelsNamingAll(ftsWords(b.name)) }
            }
            val pool = (byLeague + byBroadcaster).filter { WatchMatcher.isLikely(k, it.name) }

            cache[k.match.key] = Raw(guide, event, pool)
        }

        Log.d(TAG, "slot start=$slot matches=${matches.size} programmes=${progs.size} near=${maybe.size}")
    }

    companion object {
        private const val ID_CHUNK = 400
        private const val MAX_DESCRIPTIONS = 600
        const val SLOT_AFTER_MS = 1_800_000L
        const val SLOT_BEFORE_MS = 7_200_000L
        const val TAG = "OwnTV-Sports"

        // Words of a name, lowercased, at least two characters long.
        internal fun ftsWords(name: String): List<String> =
            name.split(Regex("[^\\p{L}\\p{N}]+")).filter { it.length >= 2 }.map { it.lowercase() }
    }
}
