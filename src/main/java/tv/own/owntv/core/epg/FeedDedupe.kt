package tv.own.owntv.core.epg

/** Drops repeats of a programme within one feed: the same channel, start, stop and title. */
class FeedDedupe {
    private val seen = HashSet<String>()

    fun accept(channel: String, startMs: Long, stopMs: Long, title: String?): Boolean =
        seen.add("$channel\u0000$startMs\u0000$stopMs\u0000${title.orEmpty()}")
}
