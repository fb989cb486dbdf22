/*
 * Suppresses log lines that match any of the last four distinct lines, and reports the held count
 * before the next new line.
 */
package tv.own.owntv.player

internal class LogRepeats {
    private var held = 0
    private val recent = ArrayDeque<String>()

    fun next(line: String): List<String> {
        if (line in recent) { held++; return emptyList() }
        val out = flush() + line
        recent.addLast(line)
        if (recent.size > WINDOW) recent.removeFirst()
        return out
    }

    private fun flush(): List<String> {
        if (held == 0) return emptyList()
        val out = listOf("(repeated ×$held more)")
        held = 0
        // Clearing the window after a summary lets a held line print again.
        recent.clear()
        return out
    }

    private companion object {
        const val WINDOW = 4
    }
}
