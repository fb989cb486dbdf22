package tv.own.owntv.core.sports

import tv.own.owntv.core.sports.model.Match
import tv.own.owntv.core.sports.model.MatchState
import tv.own.owntv.core.sports.model.MatchSummary
import tv.own.owntv.core.sports.model.Ranking
import tv.own.owntv.core.sports.model.StandingsTable

/**
 * Papan OLAHRAGA: pertandingan hari ini & besok, ringkasan per event,
 * klasemen dan peringkat, plus status feed yang gagal.
 */
data class SportsBoard(
    val today: Map<String, List<Match>> = emptyMap(),
    val tomorrow: Map<String, List<Match>> = emptyMap(),
    val summaries: Map<String, MatchSummary> = emptyMap(),
    val standings: Map<String, StandingsTable> = emptyMap(),
    val rankings: Map<String, Ranking> = emptyMap(),
    val failing: Set<Feed> = emptySet(),
    val paused: Boolean = false,
    val rebuiltAt: Long? = null,
    val builtFor: Set<String>? = null,
    /** eventKey → epoch-ms saat event itu tercatat berakhir. Hanya diisi event
        YANG TERBUKTI sedang live. */
    val endedAt: Map<String, Long> = emptyMap(),
) {
    /** Catat event yang baru berakhir pada waktu `now`. Key yang sudah dicatat
        tidak ditimpa, dan hanya event yang sebelumnya terbukti live (in) yang
        boleh dicatat. */
    fun withEnds(fresh: List<Match>, now: Long): SportsBoard {
        val ends = fresh.filter {
            // The state is read from this board before the update, so a match that goes straight
            // to POST without ever being seen as IN is never recorded.
            it.state == MatchState.POST && it.key !in endedAt && match(it.key)?.state == MatchState.IN
        }
        // Returns the same instance when nothing ended, so no copy is made.
        if (ends.isEmpty()) return this
        // Duplicate keys in fresh all map to the same `now`, so they collapse harmlessly.
        return copy(endedAt = endedAt + ends.associate { it.key to now })
    }
    /** Semua pertandingan, hari ini + besok. */
    val matches: List<Match>
        get() = (today.values.flatten() + tomorrow.values.flatten()).distinctBy { it.key }

    /** Cari pertandingan per eventKey. Ambil dari ringkasan; bila ringkasan
        belum ada, fallback ke daftar pertandingan. */
    fun match(key: String): Match? = summaries[key]?.match ?: matches.firstOrNull { it.key == key }
}
