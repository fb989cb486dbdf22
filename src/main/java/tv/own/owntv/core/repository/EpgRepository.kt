package tv.own.owntv.core.repository

/**
 * Flat guide URL tokens: split on commas **only** when every token is an absolute
 * `http(s)://` URL; otherwise the trimmed value is returned as a single entry.
 * A null or blank value gives an empty list.
 */
fun splitGuideUrls(raw: String?): List<String> {
    val s = raw?.trim()
    if (s.isNullOrBlank()) return emptyList()
    if (',' !in s) return listOf(s)
    val parts = s.split(',').map { it.trim() }
    if (parts.any { !it.startsWith("http://", ignoreCase = true) && !it.startsWith("https://", ignoreCase = true) }) {
        return listOf(s)
    }
    // Duplicates are dropped and the first order is kept.
    return parts.distinct()
}
