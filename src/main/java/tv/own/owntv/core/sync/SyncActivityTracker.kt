package tv.own.owntv.core.sync

import kotlinx.coroutines.flow.MutableStateFlow

/** The catalogue syncs running in the background, exposed so the shell's sync stack can show them. */
class SyncActivityTracker {
    /** One running sync: its source and the items done so far in each phase. */
    data class ActiveSync(val sourceId: Long, val sourceName: String, val counts: Map<SyncPhase, Int> = emptyMap())

    /** Keyed by source id; empty when nothing runs. */
    val active: MutableStateFlow<Map<Long, ActiveSync>> = MutableStateFlow(emptyMap())
}
