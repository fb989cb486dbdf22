package tv.own.owntv.core.catalog

import java.util.Locale

/**
 * Reads what providers pack into a catalogue title: a language prefix (`EN - `, `[FR]`, `|DE|`),
 * quality tags (SD … 8K), capability tags (HDR, Dolby Vision, Atmos, HEVC, 3D) and the year, and
 * leaves the bare title, with a signature of it that matches the same title across providers.
 */
object ProviderCatalogMetadataParser {
    data class Metadata(
        val canonicalTitle: String,
        val titleSignature: String,
        val year: Int?,
        /** Upper-case code as the provider writes it (`EN`, `FR`), or null. */
        val language: String?,
        /** 0 unknown, 1 SD, 2 HD, 3 FHD, 4 UHD, 5 8K (see AdvertisedQuality). */
        val qualityRank: Int,
        /** The capabilities found, joined with " • ", or null. */
        val capabilities: String?,
    )

    private val LANGUAGE_PREFIX = Regex("""^\s*(?:\[([A-Za-z]{2,3})]|\|([A-Za-z]{2,3})\||([A-Z]{2,3})\s*[-:|])\s*""")
    private val YEAR = Regex("""[(\[]?\b(19\d{2}|20\d{2})\b[)\]]?""")
    private val QUALITY = listOf(
        5 to Regex("""\b8K\b""", RegexOption.IGNORE_CASE),
        4 to Regex("""\b(4K|UHD|2160p)\b""", RegexOption.IGNORE_CASE),
        3 to Regex("""\b(FHD|1080p)\b""", RegexOption.IGNORE_CASE),
        2 to Regex("""\b(HD|720p)\b""", RegexOption.IGNORE_CASE),
        1 to Regex("""\b(SD|480p|576p)\b""", RegexOption.IGNORE_CASE),
    )
    private val CAPABILITIES = listOf(
        "Dolby Vision" to Regex("""\b(Dolby ?Vision|DV)\b""", RegexOption.IGNORE_CASE),
        "HDR" to Regex("""\bHDR(10\+?)?\b""", RegexOption.IGNORE_CASE),
        "Atmos" to Regex("""\b(Dolby )?Atmos\b""", RegexOption.IGNORE_CASE),
        "HEVC" to Regex("""\b(HEVC|[Hx]\.?265)\b""", RegexOption.IGNORE_CASE),
        "3D" to Regex("""\b3D\b""", RegexOption.IGNORE_CASE),
    )
    private val EMPTY_BRACKETS = Regex("""[(\[|]\s*[)\]|]""")
    private val SPACES = Regex("""\s+""")

    /** [raw] is a title; [categoryName] may carry the language when the title does not. */
    fun parse(raw: String, categoryName: String?): Metadata {
        var text = raw
        val prefix = LANGUAGE_PREFIX.find(text)
        val language = prefix?.groupValues?.drop(1)?.firstOrNull { it.isNotEmpty() }?.uppercase(Locale.ROOT)
            ?: categoryName?.let { LANGUAGE_PREFIX.find(it) }?.groupValues?.drop(1)?.firstOrNull { it.isNotEmpty() }?.uppercase(Locale.ROOT)
        if (prefix != null) text = text.substring(prefix.range.last + 1)
        val qualityRank = QUALITY.firstOrNull { (_, re) -> re.containsMatchIn(text) }?.first ?: 0
        val capabilities = CAPABILITIES.filter { (_, re) -> re.containsMatchIn(text) }.map { it.first }
        for ((_, re) in QUALITY) text = re.replace(text, " ")
        for ((_, re) in CAPABILITIES) text = re.replace(text, " ")
        val year = YEAR.findAll(text).lastOrNull()?.takeIf { it.range.first > 0 }
        if (year != null) text = text.removeRange(year.range)
        val title = SPACES.replace(EMPTY_BRACKETS.replace(text, " "), " ").trim().trim('-', '|', ':').trim().ifEmpty { raw.trim() }
        return Metadata(
            canonicalTitle = title,
            titleSignature = title.lowercase(Locale.ROOT).filter { it.isLetterOrDigit() },
            year = year?.groupValues?.get(1)?.toInt(),
            language = language,
            qualityRank = qualityRank,
            capabilities = capabilities.joinToString(" • ").ifEmpty { null },
        )
    }
}
