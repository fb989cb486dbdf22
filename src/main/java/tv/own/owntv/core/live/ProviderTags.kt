package tv.own.owntv.core.live

import java.util.Locale

/**
 * Reads what providers pack into a channel name: a country prefix (`ES| `, `[ES] `, `ES: `, `ES - `)
 * and bracketed tags (`(FHD)`, `[HEVC]`); what is left is the channel's own name.
 */
object ProviderTags {
    data class Parsed(val name: String, val country: String?, val tags: List<String>)

    private val COUNTRY_PREFIX = Regex("""^\s*(?:\[([A-Za-z]{2,3})]|\|([A-Za-z]{2,3})\||([A-Z]{2,3})\s*[-:|])\s*""")
    private val TAG = Regex("""[(\[]([^()\[\]]*)[)\]]""")
    private val SPACES = Regex("""\s+""")

    fun parse(channelName: String): Parsed {
        var text = channelName
        val prefix = COUNTRY_PREFIX.find(text)
        val country = prefix?.groupValues?.drop(1)?.firstOrNull { it.isNotEmpty() }?.uppercase(Locale.ROOT)
        if (prefix != null) text = text.substring(prefix.range.last + 1)
        val tags = TAG.findAll(text).map { it.groupValues[1].trim() }.filter { it.isNotEmpty() }.toList()
        // A name that is nothing but tags keeps its text.
        val name = TAG.replace(text, " ").replace(SPACES, " ").trim().ifEmpty { text.trim() }
        return Parsed(name, country, tags)
    }
}
