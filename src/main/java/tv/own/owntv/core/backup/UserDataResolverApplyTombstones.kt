package tv.own.owntv.core.backup

import kotlin.jvm.internal.Ref
import org.json.JSONArray

/**
 * Applies the tombstones in [start, end). Isolated per tombstone: one failing tombstone
 * must not abort the rest of the range. Each applied tombstone increments [applied].
 */
internal suspend fun UserDataResolver.applyTombstoneRange(
    start: Int,
    end: Int,
    entries: JSONArray,
    applied: Ref.IntRef,
) {
    for (i in start until end) {
        val entry = entries.getJSONObject(i)
        // A thrown exception counts like a false result: not counted, and the loop goes on.
        if (runCatching { applyTombstone(entry) }.getOrDefault(false)) {
            applied.element++
        }
    }
}
