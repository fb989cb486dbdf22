package tv.own.owntv.core.sync

import kotlinx.coroutines.flow.MutableStateFlow

/** The guide imports running in the background, exposed so the shell's sync stack can show them. */
class EpgActivityTracker {
    /** One running guide import and the channels and programmes read so far. */
    data class ActiveEpgSync(val sourceId: Long, val name: String, val channels: Int = 0, val programmes: Int = 0)

    /** Keyed by EPG source id; empty when nothing runs. */
    val active: MutableStateFlow<Map<Long, ActiveEpgSync>> = MutableStateFlow(emptyMap())
}
