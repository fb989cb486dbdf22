package tv.own.owntv.ui.components

import android.content.res.Resources
import java.util.Locale

/** A playback position as "M:SS", or "H:MM:SS" from an hour on; negative positions count as 0. */
fun formatTimestamp(ms: Long): String = formatTimestamp(Locale.ROOT, ms)

/** [formatTimestamp] in the digits of [resources]' locale. */
fun formatTimestamp(resources: Resources, ms: Long): String = formatTimestamp(resources.configuration.locales[0], ms)

private fun formatTimestamp(locale: Locale, ms: Long): String {
    val total = ms.coerceAtLeast(0) / 1000
    val h = total / 3600
    val m = total % 3600 / 60
    val s = total % 60
    return if (h > 0) String.format(locale, "%d:%02d:%02d", h, m, s) else String.format(locale, "%d:%02d", m, s)
}
