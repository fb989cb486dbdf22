package tv.own.owntv.core.repository

import android.util.Log
import tv.own.owntv.core.database.dao.EpgDao

/**
 * Per-channel start times, ids and content hashes of a source's stored programmes, loaded
 * lazily one channel at a time, used to classify incoming programmes. [maxEntries] caps the
 * tracked entries; channels first met after the cap is reached are written through.
 */
internal class ProgrammeHashTracker(
    private val dao: EpgDao,
    private val sourceId: Long,
    private val freshSource: Boolean,
    private val maxEntries: Int,
) {
    private class ChannelState(
        val starts: LongArray,
        val ids: LongArray,
        val hashes: IntArray,
    ) {
        val seen = BooleanArray(starts.size)

        // Start times already reported as New, so a repeated (channel, start) in the feed
        // is reported as Unchanged.
        val added = HashSet<Long>()
    }

    private val byChannel = HashMap<String, ChannelState>()
    private val untrackedChannels = HashSet<String>()
    private var entries = 0

    var overflowed: Boolean = false
        private set

    /** Classifies one incoming programme against the stored rows of its channel. */
    suspend fun observe(channel: String, startMs: Long, hash: Int): ProgrammeDecision {
        if (channel in untrackedChannels) return ProgrammeDecision.WriteThrough
        val st = byChannel.getOrPut(channel) {
            // The cap is checked only when a channel is first met, so later New entries can push
            // entries past maxEntries.
            if (entries >= maxEntries) {
                untrackedChannels.add(channel)
                if (!overflowed) {
                    overflowed = true
                    Log.w("EpgRepository", "EPG hash tracker cap ($maxEntries) reached " +
                        "for sourceId=$sourceId — further channels sync write-through")
                }
                // This returns from observe itself, so byChannel gets no entry; later calls stop
                // at the untrackedChannels check.
                return ProgrammeDecision.WriteThrough
            }
            val rows = if (freshSource) emptyList()
                       else dao.epgHashesForChannel(sourceId, channel).sortedBy { it.startMs }
            ChannelState(
                starts = LongArray(rows.size) { rows[it].startMs },
                ids = LongArray(rows.size) { rows[it].id },
                hashes = IntArray(rows.size) { rows[it].contentHash },
            ).also { entries += rows.size }
        }
        val idx = st.starts.binarySearch(startMs)
        if (idx < 0) {
            return if (st.added.add(startMs)) { entries++; ProgrammeDecision.New }
                   else ProgrammeDecision.Unchanged
        }
        // A repeated stored start counts as Unchanged, so Changed is reported at most once per
        // row.
        if (st.seen[idx]) return ProgrammeDecision.Unchanged
        st.seen[idx] = true
        return if (st.hashes[idx] == hash) ProgrammeDecision.Unchanged
               else ProgrammeDecision.Changed(st.ids[idx])
    }

    /** Ids of tracked rows that [observe] never matched. */
    fun staleTrackedIds(): List<Long> {
        if (freshSource) return emptyList()
        val stale = ArrayList<Long>()
        for (st in byChannel.values)
            for (i in st.starts.indices)
                if (!st.seen[i]) stale.add(st.ids[i])
        return stale
    }
}
