/*
 * Saves the alert engine's state as one JSON string and reads it back. toJson writes watched
 * matches, snapshots and reminders as keyed objects under "w", "s" and "r", stopped ids as array
 * "x", and the save time under "at". fromJson reverses this and drops any single entry that fails
 * to read rather than rejecting the whole state. Matches go through SportsCacheJson in both
 * directions.
 */
package tv.own.owntv.core.sports

import org.json.JSONArray
import org.json.JSONObject

import tv.own.owntv.core.sports.model.Match

/**
 * What the alert engine keeps: the watched set, the per-match snapshots
 * compared against, and the scheduled reminders.
 */
data class AlertState(
    val watched: Map<String, Match> = emptyMap(),
    val seen: Map<String, AlertSnapshot> = emptyMap(),
    val reminders: Map<String, Reminder> = emptyMap(),
    /** Watched matches whose live card the user stopped. */
    val stopped: Set<String> = emptySet(),
) {
    /**
     * A scheduled reminder — kickoff minus [leadMinutes], with its channels.
     */
    data class Reminder(
        val match: Match,
        val leadMinutes: Int,
        val channels: List<String>,
    ) {
        /**
         * Int times Long gives a Long product, so for example a lead of 15 puts atMs 900000 ms
         * before startMs.
         */
        val atMs: Long get() = match.startMs - leadMinutes * 60_000L
    }

    fun toJson(now: Long): String {
        val w = JSONObject().apply { watched.forEach { (k, m) -> put(k, SportsCacheJson.matchJson(m)) } }
        val s = JSONObject().apply { seen.forEach { (k, snap) -> put(k, snap.toJson()) } }
        val r = JSONObject().apply {
            reminders.forEach { (k, rem) ->
                put(
                    k,
                    JSONObject()
                        .put("m", SportsCacheJson.matchJson(rem.match))
                        .put("lead", rem.leadMinutes)
                        .put("ch", JSONArray(rem.channels)),
                )
            }
        }
        // fromJson never reads "at" back.
        return JSONObject().put("w", w).put("s", s).put("r", r).put("x", JSONArray(stopped)).put("at", now).toString()
    }

    companion object {
        /** Corrupt or absent → empty state. */
        fun fromJson(text: String?): AlertState {
            if (text == null) return AlertState()
            // Text that does not parse as a JSON object also gives the empty state.
            val o = runCatching { JSONObject(text) }.getOrNull() ?: return AlertState()
            return AlertState(
                watched = o.optJSONObject("w").entries { SportsCacheJson.matchFromJson(it) },
                seen = o.optJSONObject("s").entries { AlertSnapshot.fromJson(it) },
                reminders = o.optJSONObject("r").entries { ro ->
                    val m = ro.optJSONObject("m")?.let { SportsCacheJson.matchFromJson(it) }
                        ?: return@entries null
                    // A missing "ch" array gives an empty channel list, and a reminder whose "m"
                    // cannot be read is dropped entirely.
                    val ch = ro.optJSONArray("ch")
                    Reminder(
                        match = m,
                        leadMinutes = ro.optInt("lead"),
                        channels = (0 until (ch?.length() ?: 0)).mapNotNull { ch?.optString(it) },
                    )
                },
                stopped = o.optJSONArray("x")?.let { a -> (0 until a.length()).map(a::optString).toSet() }.orEmpty(),
            )
        }

        /**
         * A null receiver gives an empty map, and only keys whose value is an object that read
         * accepts are kept.
         */
        private fun <T : Any> JSONObject?.entries(read: (JSONObject) -> T?): Map<String, T> {
            val o = this ?: return emptyMap()
            return o.keys().asSequence().mapNotNull { k ->
                o.optJSONObject(k)?.let(read)?.let { k to it }
            }.toMap()
        }
    }
}
