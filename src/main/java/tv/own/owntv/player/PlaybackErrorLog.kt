package tv.own.owntv.player

import android.content.Context
import java.io.File

/** The persisted playback error log: one line per failure, event or user report, newest last. */
object PlaybackErrorLog {
    private const val FILE = "playback_errors.log"
    private const val MAX_BYTES = 64 * 1024
    private val ENTRY_START = Regex("\n(?=\\d+ (error|event|report) )")

    fun log(context: Context, engine: String, isLive: Boolean, info: ErrorInfo) =
        append(context, "error engine=$engine live=$isLive reason=${info.reason} media=${info.media} detail=${info.detail}")

    fun event(context: Context, engine: String, isLive: Boolean, reason: PlayerFailureReason, detail: String) =
        append(context, "event engine=$engine live=$isLive reason=$reason detail=$detail")

    fun report(context: Context, engine: String, isLive: Boolean, title: String?, snapshot: String) =
        append(context, "report engine=$engine live=$isLive title=$title\n$snapshot")

    /** The entries, oldest first; a report's snapshot lines stay with their entry. */
    fun read(context: Context): List<String> = file(context).takeIf { it.exists() }?.readText().orEmpty()
        .split(ENTRY_START).filter { it.isNotBlank() }.map { it.trimEnd() }

    @Synchronized
    private fun append(context: Context, line: String) {
        val f = file(context)
        // The oldest half is dropped once the log outgrows its cap.
        if (f.length() > MAX_BYTES) f.writeText(f.readText().takeLast(MAX_BYTES / 2))
        f.appendText("${System.currentTimeMillis()} $line\n")
    }

    private fun file(context: Context) = File(context.filesDir, FILE)
}
