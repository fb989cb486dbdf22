/*
 * Parses raw provider metadata and maps its quality rank and capability text into display signals.
 */
package tv.own.owntv.core.trending

import tv.own.owntv.core.catalog.ProviderCatalogMetadataParser

object ProviderVariantParser {
    fun displaySignals(raw: String): ProviderDisplaySignals {
        val metadata = ProviderCatalogMetadataParser.parse(raw, null)
        // Null capabilities give an empty list; "A • B" splits into two entries.
        return ProviderDisplaySignals(
            quality = AdvertisedQuality.fromRank(metadata.qualityRank),
            capabilities = metadata.capabilities?.split(" • ").orEmpty(),
        )
    }
}
