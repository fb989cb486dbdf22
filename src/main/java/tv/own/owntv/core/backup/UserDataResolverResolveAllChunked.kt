package tv.own.owntv.core.backup

import kotlin.jvm.internal.Ref
import org.json.JSONArray

/**
 * Resolves the entries from [start] until [end] one by one. Rows that stay unresolved (or whose
 * resolution throws) are collected into [unresolved]; refused rows are counted in [refused].
 */
internal suspend fun UserDataResolver.resolveChunk(
    start: Int,
    end: Int,
    entries: JSONArray,
    tombstonesPresent: Boolean,
    unresolved: JSONArray,
    refused: Ref.IntRef,
) {
    // The end index is exclusive, so adjacent chunks can share a boundary value without overlap.
    for (i in start until end) {
        val e = entries.getJSONObject(i)
        // A throwing resolution counts as PENDING, so the entry is kept for a later retry instead
        // of being dropped.
        when (runCatching { resolveAndInsert(e, tombstonesPresent) }.getOrDefault(UserDataResolver.Resolution.PENDING)) {
            UserDataResolver.Resolution.HANDLED -> Unit
            UserDataResolver.Resolution.PENDING -> unresolved.put(e)
            UserDataResolver.Resolution.REFUSED -> refused.element++
        }
    }
}
