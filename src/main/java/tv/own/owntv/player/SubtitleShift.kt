package tv.own.owntv.player

import android.content.Context
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Moves every cue of an SRT or WebVTT file by a number of milliseconds, into a copy in the cache. */
object SubtitleShift {
    // "00:01:02,345" (SRT) or "01:02.345" (WebVTT, hours optional).
    private val TIME = Regex("""(?:(\d{1,2}):)?(\d{2}):(\d{2})([,.])(\d{3})""")

    /** The copy of [source] with its cue times moved by [ms] (never below zero), or null when it can't be read or written. */
    suspend fun shiftedCopy(context: Context, source: File, ms: Int): File? = withContext(Dispatchers.IO) {
        runCatching {
            val shifted = source.readLines().joinToString("\n") { line ->
                if ("-->" in line) TIME.replace(line) { shift(it, ms) } else line
            }
            val dir = File(context.cacheDir, "subtitle-shift").apply { mkdirs() }
            File(dir, source.name).apply { writeText(shifted + "\n") }
        }.getOrNull()
    }

    private fun shift(m: MatchResult, ms: Int): String {
        val (h, min, s, sep, frac) = m.destructured
        val total = ((h.ifEmpty { "0" }.toLong() * 60 + min.toLong()) * 60 + s.toLong()) * 1000 + frac.toLong() + ms
        val t = total.coerceAtLeast(0L)
        return "%02d:%02d:%02d%s%03d".format(t / 3_600_000, t / 60_000 % 60, t / 1000 % 60, sep, t % 1000)
    }
}
