package tv.own.owntv.core.epg

import java.text.Normalizer
import java.util.Locale

/** Channel-to-guide matching helpers. */
object EpgMatcher {
    /** Lowercase, accents and everything but letters and digits removed: "BBC One HD" and "bbc.one.hd" meet. */
    fun normalizeForEpg(value: String): String =
        Normalizer.normalize(value, Normalizer.Form.NFD)
            .replace(Regex("\\p{M}+"), "")
            .lowercase(Locale.ROOT)
            .replace(Regex("[^\\p{L}\\p{Nd}]+"), "")
}
