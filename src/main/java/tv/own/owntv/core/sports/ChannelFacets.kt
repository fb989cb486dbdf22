package tv.own.owntv.core.sports

import tv.own.owntv.core.catalog.ProviderCatalogMetadataParser
import tv.own.owntv.core.epg.EpgMatcher
import tv.own.owntv.core.live.ProviderTags

/**
 * Facetas (país/idioma/calidad) derivadas del **nombre** del canal de IPTV —en este
 * catálogo el provider mete la información del canal en el nombre, ["ES] AN+ HD (FHD)"],
 * no en etiquetas—, así que las leemos de ahí por separado. Puras, testeables.
 */
data class ChannelFacets(
    val name: String,
    val country: String?,
    val language: String?,
    val qualityRank: Int,
) {
    /** Clave estable derivada del nombre, con la misma canonicalización que el
     *  matching EPG ([EpgMatcher.normalizeForEpg]). */
    val portableKey: String
        get() = EpgMatcher.normalizeForEpg(name)

    /**
     * Several countries share a language, so AT and CH both give DE.
     */
    companion object {
        /** País por prefijo del nombre → idioma. */
        private val COUNTRY_LANGUAGE = mapOf(
            "DE" to "DE", "AT" to "DE", "CH" to "DE",
            "UK" to "EN", "GB" to "EN", "US" to "EN", "USA" to "EN", "IE" to "EN",
            "CA" to "EN", "AU" to "EN", "NZ" to "EN", "IN" to "EN",
            "FR" to "FR", "BE" to "FR",
            "ES" to "ES", "MX" to "ES", "LAT" to "ES",
            "IT" to "IT", "TR" to "TR",
            "AR" to "AR", "ARA" to "AR", "SA" to "AR", "AE" to "AR", "QA" to "AR",
            "EG" to "AR", "MA" to "AR",
            "PT" to "PT", "BR" to "PT",
            "NL" to "NL", "PL" to "PL",
            "RU" to "RU", "GR" to "EL", "RO" to "RO",
            "SE" to "SV", "NO" to "NO", "DK" to "DA", "FI" to "FI",
            "HU" to "HU", "CZ" to "CS", "PK" to "UR",
        )

        // The stored name is parsed.name, so portableKey keys on that rather than on the raw
        // channelName.
        fun of(channelName: String): ChannelFacets {
            val parsed = ProviderTags.parse(channelName)
            // Rango de calidad: el del nombre y, si hay tags, también el de los tags;
            // gana el mayor.
            val meta = ProviderCatalogMetadataParser.parse(parsed.name, null)
            // Empty tags give rank 0. Because maxOf keeps the larger value, tags can raise the
            // name's rank but never lower it.
            val tagRank = if (parsed.tags.isEmpty()) 0
                          else ProviderCatalogMetadataParser.parse(parsed.tags.joinToString(" "), null).qualityRank
            // A country found in COUNTRY_LANGUAGE decides the language even when the name parses
            // to another. Unknown countries fall back to the name's language, minus "UK".
            val country = parsed.country
            val cleanName = parsed.name
            // País antes que nombre; un idioma "UK" sacado del nombre se ignora.
            val language = COUNTRY_LANGUAGE[country] ?: meta.language?.takeIf { it != "UK" }
            return ChannelFacets(
                name = cleanName,
                country = country,
                language = language,
                qualityRank = maxOf(meta.qualityRank, tagRank),
            )
        }
    }
}
